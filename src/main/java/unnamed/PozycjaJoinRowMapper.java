/*
 * Reshapes each joined row into a fixed ten-slot array: defineColumns numbers the columns 0 to 9,
 * INTEGERS first and then OTHERS, and mapRow copies the source values, found by name, in that same
 * order.
 */
package unnamed;

/** RowMapper of the document items read with their document (PozycjaDao.listByDokAndTypDok). */
class PozycjaJoinRowMapper implements RowMapper {

    private static final String[] INTEGERS = {"DokId", "Kolejnosc", "TowId"};
    private static final String[] OTHERS = {"CenaPoRab", "CenaMag", "CenaDet", "Metoda", "PoziomCen", "Wartosc",
        "IloscPlus"};

    @Override
    public ColumnMap defineColumns(ColumnMap columns) {
        ColumnMap map = DataUtils.newColumnMap();
        int index = 0;
        for (String name : INTEGERS) {
            map.add(name, index++, FieldType.INTEGER);
        }
        for (String name : OTHERS) {
            // So CenaPoRab, CenaMag, CenaDet, Wartosc and IloscPlus become BIGDECIMAL, while
            // Metoda and PoziomCen stay INTEGER.
            map.add(name, index++, name.startsWith("Cena") || name.equals("Wartosc") || name.equals("IloscPlus")
                    ? FieldType.BIGDECIMAL : FieldType.INTEGER);
        }
        return map;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] newRow = new Object[INTEGERS.length + OTHERS.length];
        int index = 0;
        for (String name : INTEGERS) {
            newRow[index++] = DataUtils.toInteger(row[columns.get(name).getIndex()]);
        }
        for (String name : OTHERS) {
            // Unlike the INTEGERS, these values are copied unconverted.
            newRow[index++] = row[columns.get(name).getIndex()];
        }
        return newRow;
    }
}
