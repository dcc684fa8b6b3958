/*
 * Describes the 25 columns of a full PozDok select and copies each fetched row into a fixed
 * 25-slot array. defineColumns gives each column a name, a position from 0 to 24 and a type.
 * mapRow looks each value up by name in the given column map, so its output order does not depend
 * on where the optional columns sit in the query. Key columns are converted to int, the pmid and
 * tekst slots are filled only when their columns exist, and everything else is copied unchanged.
 */
package unnamed;

/**
 * RowMapper do pozycji dokumentów.
 */
class PozycjaRowMapper implements RowMapper {
   @Override
   public ColumnMap defineColumns(ColumnMap columns) {
      ColumnMap map = DataUtils.newColumnMap();

      // index counts up from 0, so each column's position is its order in this list, and inserting
      // a name shifts every later position.
      int index = 0;
      map.add("Dokid", index++, FieldType.INTEGER);
      map.add("Kolejnosc", index++, FieldType.INTEGER);
      map.add("NrPozycji", new ColumnSpec(index++, FieldType.INTEGER));
      map.add("TowId", new ColumnSpec(index++, FieldType.INTEGER));
      map.add("TypPoz", new ColumnSpec(index++, FieldType.INTEGER));
      map.add("IloscPlus", new ColumnSpec(index++, FieldType.BIGDECIMAL));
      map.add("IloscMinus", new ColumnSpec(index++, FieldType.BIGDECIMAL));

      map.add("PoziomCen", new ColumnSpec(index++, FieldType.INTEGER));
      map.add("Metoda", new ColumnSpec(index++, FieldType.INTEGER));
      map.add("CenaDomyslna", new ColumnSpec(index++, FieldType.BIGDECIMAL));
      map.add("CenaPrzedRab", new ColumnSpec(index++, FieldType.BIGDECIMAL));
      map.add("RabatProc", new ColumnSpec(index++, FieldType.BIGDECIMAL));
      map.add("CenaPoRab", new ColumnSpec(index++, FieldType.BIGDECIMAL));
      map.add("Wartosc", new ColumnSpec(index++, FieldType.BIGDECIMAL));
      map.add("CenaDet", new ColumnSpec(index++, FieldType.BIGDECIMAL));
      map.add("CenaMag", new ColumnSpec(index++, FieldType.BIGDECIMAL));

      map.add("Stawka", new ColumnSpec(index++, FieldType.INTEGER));
      map.add("TypTowaru", new ColumnSpec(index++, FieldType.INTEGER));

      map.add("IleWZgrzewce", new ColumnSpec(index++, FieldType.BIGDECIMAL));
      map.add("StawkaDod", new ColumnSpec(index++, FieldType.INTEGER));
      map.add("Netto", new ColumnSpec(index++, FieldType.BIGDECIMAL));
      map.add("Podatek", new ColumnSpec(index++, FieldType.BIGDECIMAL));
      map.add("Pmid", new ColumnSpec(index++, FieldType.INTEGER));
      map.add("Kod", new ColumnSpec(index++, FieldType.STRING));
      map.add("TekstPozPowiazaniePozycji", new ColumnSpec(index++, FieldType.STRING));
      return map;
   }

   @Override
   public Object[] mapRow(ColumnMap columns, Object[] row) {
      // Slot numbers follow defineColumns: 0 to 21 hold the base columns, 22 holds pmid, 23 holds
      // kod and 24 holds the TekstPoz text.
      Object[] newRow = new Object[25];

      // Proste pola tekstowe/numeryczne
      newRow[0] = AmountFactory.parse(row[columns.get("DokId").getIndex()].toString()).intValue();
      // DokId, Kolejnosc and TowId are parsed from their text by AmountFactory.parse, so any
      // numeric type the driver returns ends up as an int; for example, a decimal 12 becomes 12.
      // These columns must not be null.
      newRow[1] = AmountFactory.parse(row[columns.get("Kolejnosc").getIndex()].toString()).intValue();
      newRow[2] = row[columns.get("NrPozycji").getIndex()];
      newRow[3] = AmountFactory.parse(row[columns.get("TowId").getIndex()].toString()).intValue();
      newRow[4] = row[columns.get("TypPoz").getIndex()];

      // Ilości, ceny, wartości – przepisywane bez zmian
      newRow[5] = row[columns.get("IloscPlus").getIndex()];
      newRow[6] = row[columns.get("IloscMinus").getIndex()];
      newRow[7] = row[columns.get("PoziomCen").getIndex()];
      newRow[8] = row[columns.get("Metoda").getIndex()];
      newRow[9] = row[columns.get("CenaDomyslna").getIndex()];
      newRow[10] = row[columns.get("CenaPrzedRab").getIndex()];
      newRow[11] = row[columns.get("RabatProc").getIndex()];
      newRow[12] = row[columns.get("CenaPoRab").getIndex()];
      newRow[13] = row[columns.get("Wartosc").getIndex()];
      newRow[14] = row[columns.get("CenaDet").getIndex()];
      newRow[15] = row[columns.get("CenaMag").getIndex()];
      newRow[16] = row[columns.get("Stawka").getIndex()];
      newRow[17] = row[columns.get("TypTowaru").getIndex()];
      newRow[18] = row[columns.get("IlewZgrzewce").getIndex()];

      // Opcjonalne pola
      newRow[19] = row[columns.get("StawkaDod").getIndex()];
      newRow[20] = row[columns.get("Netto").getIndex()];
      newRow[21] = row[columns.get("Podatek").getIndex()];

      // Pmid – obsługa null
      newRow[22] = null;
      // The pmid column exists only when the select was built with includePmId, so a missing
      // column and a null value both leave slot 22 null.
      if (columns.get("PmId") != null && row[columns.get("PmId").getIndex()] != null) {
         newRow[22] = AmountFactory.parse(row[columns.get("PmId").getIndex()].toString()).intValue();
      }

      // Kod towaru
      newRow[23] = row[columns.get("kod").getIndex()];

      // Tekst pozycji – obsługa null
      newRow[24] = null;
      // Only a select built with includeTekstPoz carries this column; otherwise slot 24 stays
      // null.
      if (columns.get("TekstPozPowiazaniePozycji") != null) {
         newRow[24] = row[columns.get("TekstPozPowiazaniePozycji").getIndex()];
      }

      return newRow;
   }
}
