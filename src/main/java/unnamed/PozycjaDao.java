/*
 * Reads and writes rows of the PozDok table, which holds the positions of a document keyed by
 * dokid and kolejnosc. Queries are built by the private build helpers and run either through
 * DbSessionFactory with positional ? parameters or through NamedQueryHelper with :name parameters,
 * and each query's placeholder style must match the helper that runs it. Full-column selects are
 * mapped by PozycjaRowMapper, whose column list follows the select list built here. Writes take a
 * DataRecord and use only the fields it holds, converting decimals through ValueConverter with the
 * caller's ConversionContext. The database methods take a closeConnection flag that is either
 * passed on to the helper or honoured in a finally block.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;

public class PozycjaDao {

   /**
    * Switches the pmid subquery into buildSelectSql; while false, the select list has no pmid
    * column.
    */
   private static boolean includePmId = false;

   // Pomocnicza metoda do budowania SQL SELECT
   private static String buildSelectSql(boolean includeTekstPoz) {
      // The fixed order here, dokid through podatek, matches the first 22 entries of
      // PozycjaRowMapper.defineColumns. The string ends with a comma because at least the kod
      // subquery always follows.
      String sql = " SELECT dokid,kolejnosc,nrpozycji,towid,typpoz,iloscplus, iloscminus," +
            "poziomcen,metoda,cenadomyslna,cenaprzedrab, rabatproc,cenaporab,wartosc," +
            "cenadet,cenamag,stawka,typtowaru, ilewzgrzewce,stawkadod,netto,podatek, ";

      if (includePmId) {
         // Takes the largest pmid among RozPrtMag rows matching this position's dokid, kolejnosc
         // and towid with znaczenie=0. Several matching rows still give one value, and no match
         // gives NULL.
         sql += " (select max(pmid) from RozPrtMag rpm where rpm.dokid=pozdok.dokid and rpm.kolejnosc=pozdok.kolejnosc and rpm.towid=pozdok.towid and rpm.znaczenie=0) as pmid, ";
      }

      if (includeTekstPoz) {
         // Fetches the TekstPoz text with Znaczenie=5 for the same dokid and kolejnosc; as a
         // scalar subquery it yields NULL when no such row exists.
         sql += "  (select tekst from TekstPoz where TekstPoz.dokid=pozdok.dokid and Tekstpoz.Kolejnosc=pozdok.kolejnosc and TekstPoz.Znaczenie=5) as tekstPozPowiazaniePozycji, ";
      }

      // kod comes last and has no trailing comma, so any further optional column must be appended
      // before this line to keep the select list valid.
      sql += " (select kod from Towar where Towar.TowId=pozdok.TowId) as kod ";
      sql += " FROM pozdok";
      return sql;
   }

   private static String buildSelectByKeySql() {
      // Positional form: dokid binds as parameter 1 and kolejnosc as parameter 2, as findPozycja
      // does. The TekstPoz column is left out here.
      return buildSelectSql(false) + " WHERE dokid=? and kolejnosc=?";
   }

   private static String buildSelectByDokSql(boolean includeTekstPoz) {
      // Orders by Kolejnosc so positions come back in their stored sequence; it has a single ?
      // placeholder, for dokid.
      return buildSelectSql(includeTekstPoz) + " WHERE dokid=? order by Kolejnosc";
   }

   private static String buildJoinSelectSql() {
      // Selects only ten PozDok columns and keeps rows whose parent dok row has the given typDok,
      // so a dokId belonging to a document of another type yields no rows. Uses named placeholders
      // for NamedQueryHelper.
      return " SELECT pozdok.dokid, pozdok.kolejnosc, pozdok.towid, pozdok.cenaPorab, pozdok.cenaMag, pozdok.cenaDet, pozdok.metoda, pozdok.PoziomCen, pozdok.Wartosc, pozdok.iloscplus    "
            + "from pozdok join dok on (pozdok.dokid=dok.dokid) "
            + " WHERE pozdok.dokid=:dokId AND dok.typDok=:typDok order by pozdok.Kolejnosc";
   }

   private static String buildSelectByDokTowSql() {
      // Appends named :dokId and :towId placeholders to the shared select, so it must run through
      // NamedQueryHelper, as listByDokAndTow does.
      return buildSelectSql(false) + " where dokId=:dokId and towId =:towId";
   }

   private static String buildDeleteSql() {
      // Deletes every position of one document; the :DokId name must match the parameter name
      // bound in deleteByDokId.
      return "DELETE FROM PozDok WHERE DokId=:DokId";
   }

   /** Pobieranie jednej pozycji */
   public static DataRecord findPozycja(int dokId, int kolejnosc, DbConnection connection,
         boolean closeConnection) throws DbException {
      // Parameter indexes follow the order of the ? placeholders: 1 is dokid and 2 is kolejnosc.
      ArrayList<QueryParam> params = DbSessionFactory.newParamList();
      params.add(DbSessionFactory.createParam(1, dokId));
      params.add(DbSessionFactory.createParam(2, kolejnosc));
      // The single row goes through PozycjaRowMapper, so it carries the slot layout built by
      // mapRow.
      return DbSessionFactory.queryRecord(connection, buildSelectByKeySql(), params,
            new PozycjaRowMapper(), closeConnection);
   }

   /** Pobieranie numeru pozycji */
   public static DataRecord findNrPozycji(int dokId, int kolejnosc, DbConnection connection,
         boolean closeConnection) throws DbException {
      ArrayList<QueryParam> params = DbSessionFactory.newParamList();
      params.add(DbSessionFactory.createParam(1, dokId));
      params.add(DbSessionFactory.createParam(2, kolejnosc));
      // Passes no row mapper and reads only NrPozycji, a lighter lookup than findPozycja on the
      // same key.
      return DbSessionFactory.queryRecord(connection,
            " SELECT NrPozycji FROM pozdok WHERE dokid=? and kolejnosc=? ", params, null, closeConnection);
   }

   /** Listowanie pozycji wg dokId */
   public static ResultCursor listByDokId(int dokId, DbConnection connection, boolean closeConnection)
         throws DbException {
      ArrayList<QueryParam> params = DbSessionFactory.newParamList();
      params.add(DbSessionFactory.createParam(1, dokId));
      // Returns an open cursor; closeConnection is passed on to queryCursor, and nothing is closed
      // here.
      return DbSessionFactory.queryCursor(connection,
            buildSelectByDokSql(false), params, new PozycjaRowMapper(), closeConnection);
   }

   /** Listowanie pozycji dla dokumentu i typu dokumentu */
   public static ResultCursor listByDokAndTypDok(int dokId, int typDok, DbConnection connection,
         boolean closeConnection) throws DbException {
      // The names dokId and typDok must match the :dokId and :typDok placeholders in
      // buildJoinSelectSql.
      ArrayList<QueryParam> params = NamedQueryHelper.newParamList();
      params.add(NamedQueryHelper.namedParam("dokId", dokId));
      params.add(NamedQueryHelper.namedParam("typDok", typDok));
      // PozycjaJoinRowMapper is used because this select has only ten columns rather than the full
      // list PozycjaRowMapper describes.
      return NamedQueryHelper.queryCursor(connection,
            buildJoinSelectSql(), params, new PozycjaJoinRowMapper(), closeConnection);
   }

   /** Listowanie pozycji wg dokId posortowane kolejnością */
   public static ResultCursor listByDokIdOrdered(int dokId, DbConnection connection,
         boolean closeConnection) throws DbException {
      // Selects every PozDok column with no mapper, so the column set follows the table rather
      // than buildSelectSql.
      return NamedQueryHelper.queryCursor(connection,
            "Select * from pozDok where dokid = :dokId order by Kolejnosc",
            NamedQueryHelper.namedParamList("dokId", dokId), null, closeConnection);
   }

   /** Listowanie unikalnych kolejności pozycji */
   public static HashSet<Integer> listKolejnosci(int dokId, DbConnection connection, boolean closeConnection)
         throws DbException {
      // A HashSet drops both the ORDER BY sequence and any duplicates, so callers get membership,
      // not order.
      HashSet<Integer> result = new HashSet<>();
      // Opens the cursor with closeConnection false so the connection stays usable while the loop
      // reads. The caller's flag is honoured only in the finally block, after reading is done.
      ResultCursor cursor = NamedQueryHelper.queryCursor(connection,
            "SELECT Kolejnosc FROM PozDok WHERE dokid = :dokId ORDER BY Kolejnosc",
            NamedQueryHelper.namedParamList("dokId", dokId), null, false);
      try {
         while (cursor.next()) {
            // Going through toString lets any numeric type returned by the driver be parsed, so a
            // value of 3 gives 3. Text that is not a plain integer makes parseInt throw, and that
            // exception is wrapped below.
            result.add(Integer.parseInt(cursor.current().get("Kolejnosc").toString()));
         }
      } catch (Exception e) {
         e.printStackTrace();
         // Every failure, including parse errors, leaves as a DbException with the original
         // exception as its cause.
         throw new DbException(e.getMessage(), e);
      } finally {
         // Runs on success and on failure, closing the cursor first and then, if requested, the
         // connection.
         if (cursor != null)
            cursor.close();
         if (closeConnection && connection != null)
            connection.close();
      }
      return result;
   }

   /** Listowanie pozycji dla dokumentu i towaru */
   public static ResultCursor listByDokAndTow(int dokId, int towId, DbConnection connection,
         boolean closeConnection) throws DbException {
      // Named parameters dokId and towId match the placeholders added by buildSelectByDokTowSql.
      ArrayList<QueryParam> params = NamedQueryHelper.newParamList();
      params.add(NamedQueryHelper.namedParam("dokId", dokId));
      params.add(NamedQueryHelper.namedParam("towId", towId));
      return NamedQueryHelper.queryCursor(connection,
            buildSelectByDokTowSql(), params, new PozycjaRowMapper(), closeConnection);
   }

   /** Wstawianie nowej pozycji */
   public static int insertPozycja(DataRecord record, DbConnection connection,
               String keyColumn, boolean closeConnection, ConversionContext context) throws DbException {

      // pobieranie wartości z rekordu lub domyślne
      Integer dokId = null;
      // DokId and Kolejnosc stay null when missing; if either is null, no insert runs and the
      // method returns -1.
      if (record.has("DokId"))
         dokId = record.getInteger("DokId");

      Integer kolejnosc = null;
      if (record.has("Kolejnosc"))
         kolejnosc = record.getInteger("Kolejnosc");

      // Integer fields missing from the record default to 0 and decimal fields to BigDecimal.ZERO,
      // so absent values of the 17 fixed columns are written as zero.
      int nrPozycji = 0;
      if (record.has("NrPozycji"))
         nrPozycji = record.getInteger("NrPozycji");

      Integer towId = null;
      if (record.has("TowId"))
         towId = record.getInteger("TowId");

      int typPoz = 0;
      if (record.has("TypPoz"))
         typPoz = record.getInteger("TypPoz");

      BigDecimal iloscPlus = BigDecimal.ZERO;
      if (record.has("IloscPlus"))
         iloscPlus = ValueConverter.toDecimal(record.getValue("IloscPlus"), context);

      BigDecimal iloscMinus = BigDecimal.ZERO;
      if (record.has("IloscMinus"))
         iloscMinus = ValueConverter.toDecimal(record.getValue("IloscMinus"), context);

      int poziomCen = 0;
      if (record.has("PoziomCen"))
         poziomCen = record.getInteger("PoziomCen");

      int metoda = 0;
      if (record.has("Metoda"))
         metoda = record.getInteger("Metoda");

      BigDecimal cenaDomyslna = BigDecimal.ZERO;
      if (record.has("CenaDomyslna"))
         cenaDomyslna = ValueConverter.toDecimal(record.getValue("CenaDomyslna"), context);

      BigDecimal cenaPrzedRab = BigDecimal.ZERO;
      if (record.has("CenaPrzedRab"))
         cenaPrzedRab = ValueConverter.toDecimal(record.getValue("CenaPrzedRab"), context);

      BigDecimal rabatProc = BigDecimal.ZERO;
      // RabatProc goes through toPercent while the other decimals use toDecimal, so the discount
      // follows the context's percent conversion.
      if (record.has("RabatProc"))
         rabatProc = ValueConverter.toPercent(record.getValue("RabatProc"), context);

      BigDecimal cenaPoRab = BigDecimal.ZERO;
      if (record.has("CenaPoRab"))
         cenaPoRab = ValueConverter.toDecimal(record.getValue("CenaPoRab"), context);

      BigDecimal wartosc = BigDecimal.ZERO;
      if (record.has("Wartosc"))
         wartosc = ValueConverter.toDecimal(record.getValue("Wartosc"), context);

      BigDecimal cenaDet = BigDecimal.ZERO;
      if (record.has("CenaDet"))
         cenaDet = ValueConverter.toDecimal(record.getValue("CenaDet"), context);

      BigDecimal cenaMag = BigDecimal.ZERO;
      if (record.has("CenaMag"))
         cenaMag = ValueConverter.toDecimal(record.getValue("CenaMag"), context);

      int stawka = 0;
      if (record.has("Stawka"))
         stawka = record.getInteger("Stawka");

      int typTowaru = 0;
      if (record.has("TypTowaru"))
         typTowaru = record.getInteger("TypTowaru");

      BigDecimal ileWZgrzewce = BigDecimal.ZERO;
      if (record.has("IleWZgrzewce"))
         ileWZgrzewce = ValueConverter.toDecimal(record.getValue("IleWZgrzewce"), context);

      // StawkaDod defaults to 0, not null, so in practice the choice of the longer insert rests on
      // Netto and Podatek both being present.
      Integer stawkaDod = new Integer(0);
      if (record.has("StawkaDod"))
         stawkaDod = record.getInteger("StawkaDod");

      // Netto and Podatek default to null, unlike the other amounts, and their absence selects the
      // shorter insert.
      BigDecimal netto = null;
      if (record.has("Netto"))
         netto = ValueConverter.toDecimal(record.getValue("Netto"), context);

      BigDecimal podatek = null;
      if (record.has("Podatek"))
         podatek = ValueConverter.toDecimal(record.getValue("Podatek"), context);

      // przygotowanie parametrów
      ArrayList<QueryParam> params = new ArrayList<QueryParam>();
      // idx numbers the parameters 1, 2, 3 and so on in the order they are added, and that order
      // must equal the column order of the INSERT text below.
      int idx = 1;
      params.add(DbSessionFactory.createParam(idx++, nrPozycji));
      params.add(DbSessionFactory.createParam(idx++, towId));
      params.add(DbSessionFactory.createParam(idx++, typPoz));
      params.add(DbSessionFactory.createParam(idx++, iloscPlus));
      params.add(DbSessionFactory.createParam(idx++, iloscMinus));
      params.add(DbSessionFactory.createParam(idx++, poziomCen));
      params.add(DbSessionFactory.createParam(idx++, metoda));
      params.add(DbSessionFactory.createParam(idx++, cenaDomyslna));
      params.add(DbSessionFactory.createParam(idx++, cenaPrzedRab));
      params.add(DbSessionFactory.createParam(idx++, rabatProc));
      params.add(DbSessionFactory.createParam(idx++, cenaPoRab));
      params.add(DbSessionFactory.createParam(idx++, wartosc));
      params.add(DbSessionFactory.createParam(idx++, cenaDet));
      params.add(DbSessionFactory.createParam(idx++, cenaMag));
      params.add(DbSessionFactory.createParam(idx++, stawka));
      params.add(DbSessionFactory.createParam(idx++, typTowaru));
      params.add(DbSessionFactory.createParam(idx++, ileWZgrzewce));

      // opcjonalne pola
      if (dokId != null)
         params.add(DbSessionFactory.createParam(idx++, dokId));
      // With DokId present, kolejnosc becomes parameter 19, matching the position of kolejnosc in
      // both INSERT column lists.
      if (kolejnosc != null)
         params.add(DbSessionFactory.createParam(idx++, kolejnosc));
      // The three extra values are bound only together, matching the 22-placeholder statement. For
      // example, DokId=5 and Kolejnosc=3 with Netto and Podatek give 17+2+3 = 22 parameters, and
      // without Netto they give 19.
      if (stawkaDod != null && netto != null && podatek != null) {
         params.add(DbSessionFactory.createParam(idx++, stawkaDod));
         params.add(DbSessionFactory.createParam(idx++, netto));
         params.add(DbSessionFactory.createParam(idx++, podatek));
      }

      // zapytanie SQL
      if (dokId != null && kolejnosc != null) {
         // Both statements need dokId and kolejnosc, which fill placeholders 18 and 19.
         StringBuffer sql = new StringBuffer();
         // Repeats the condition used when binding, so the placeholder count equals the number of
         // parameters added.
         if (stawkaDod != null && netto != null && podatek != null) {

            sql.append(
                  "\n" +
                        "INSERT Into PozDok(nrpozycji,towid,typpoz,iloscplus,iloscminus,poziomcen,metoda,cenadomyslna,cenaprzedrab,\n"
                        +
                        " rabatproc,cenaporab,wartosc,cenadet,cenamag,stawka,typtowaru,ilewzgrzewce,dokid,kolejnosc,stawkadod,netto,podatek\n"
                        +
                        ") VALUES(" +
                        "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                        ")\n");

            // keyColumn is handed to executeInsert, and its int result is returned unchanged.
            return DbSessionFactory.executeInsert(connection, sql.toString(), params, keyColumn, closeConnection);

         } else {

            sql.append(
                  "\n" +
                        "INSERT Into PozDok(nrpozycji,towid,typpoz,iloscplus,iloscminus,poziomcen,metoda,cenadomyslna,cenaprzedrab,\n"
                        +
                        " rabatproc,cenaporab,wartosc,cenadet,cenamag,stawka,typtowaru,ilewzgrzewce,dokid,kolejnosc\n"
                        +
                        ") VALUES(" +
                        "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                        ")\n");

            // The 19-placeholder form leaves stawkadod, netto and podatek to whatever the table
            // supplies for omitted columns.
            return DbSessionFactory.executeInsert(connection, sql.toString(), params, keyColumn, closeConnection);

         }

      }

      // Reached only when DokId or Kolejnosc is missing, and nothing has been written.
      return -1;
   }

   /** Wstawianie z zwracaniem obiektu */
   public static Pozycja insertPozycjaAndGet(DataRecord record, DbConnection connection,
         String keyColumn, boolean closeConnection, ConversionContext context) throws DbException {
      // Converts the record first and then has the Pozycja save itself; the returned object is the
      // same instance that was saved.
      Pozycja pos = toPozycja(record, context);
      pos.save(true, connection, closeConnection);
      return pos;
   }

   /** Konwersja DataRecord → Pozycja */
   public static Pozycja toPozycja(DataRecord record, ConversionContext context) {
      Pozycja poz = new Pozycja();
      // Each field is first set to its default and then overwritten if the record has it, so a
      // record with only DokId and TowId gives a Pozycja with zeros everywhere else.
      poz.setDokId(0);
      if (record.has("DokId"))
         poz.setDokId(record.getInteger("DokId"));
      poz.setKolejnosc(0);
      if (record.has("Kolejnosc"))
         poz.setKolejnosc(record.getInteger("Kolejnosc"));
      poz.setNrPozycji(0);
      if (record.has("NrPozycji"))
         poz.setNrPozycji(record.getInteger("NrPozycji"));
      poz.setTowId(0);
      if (record.has("TowId"))
         poz.setTowId(record.getInteger("TowId"));
      poz.setTypPoz(0);
      if (record.has("TypPoz"))
         poz.setTypPoz(record.getInteger("TypPoz"));
      // Decimal values are converted with the context and then wrapped by AmountFactory.of.
      poz.setIloscPlus(AmountFactory.ZERO);
      if (record.has("IloscPlus"))
         poz.setIloscPlus(
               AmountFactory.of(ValueConverter.toDecimal(record.getValue("IloscPlus"), context)));
      poz.setIloscMinus(AmountFactory.ZERO);
      if (record.has("IloscMinus"))
         poz.setIloscMinus(
               AmountFactory.of(ValueConverter.toDecimal(record.getValue("IloscMinus"), context)));
      poz.setPoziomCen(0);
      if (record.has("PoziomCen"))
         poz.setPoziomCen(record.getInteger("PoziomCen"));
      poz.setMetoda(0);
      if (record.has("Metoda"))
         poz.setMetoda(record.getInteger("Metoda"));
      poz.setCenaDomyslna(AmountFactory.ZERO);
      if (record.has("CenaDomyslna"))
         poz.setCenaDomyslna(
               AmountFactory.of(ValueConverter.toDecimal(record.getValue("CenaDomyslna"), context)));
      poz.setCenaPrzedRab(AmountFactory.ZERO);
      if (record.has("CenaPrzedRab"))
         poz.setCenaPrzedRab(
               AmountFactory.of(ValueConverter.toDecimal(record.getValue("CenaPrzedRab"), context)));
      poz.setRabatProc(AmountFactory.ZERO);
      if (record.has("RabatProc"))
         poz.setRabatProc(
               AmountFactory.of(ValueConverter.toPercent(record.getValue("RabatProc"), context)));
      poz.setCenaPoRab(AmountFactory.ZERO);
      if (record.has("CenaPoRab"))
         poz.setCenaPoRab(
               AmountFactory.of(ValueConverter.toDecimal(record.getValue("CenaPoRab"), context)));
      poz.setWartosc(AmountFactory.ZERO);
      if (record.has("Wartosc"))
         poz.setWartosc(
               AmountFactory.of(ValueConverter.toDecimal(record.getValue("Wartosc"), context)));
      poz.setCenaDet(AmountFactory.ZERO);
      if (record.has("CenaDet"))
         poz.setCenaDet(
               AmountFactory.of(ValueConverter.toDecimal(record.getValue("CenaDet"), context)));
      poz.setCenaMag(AmountFactory.ZERO);
      if (record.has("CenaMag"))
         poz.setCenaMag(
               AmountFactory.of(ValueConverter.toDecimal(record.getValue("CenaMag"), context)));
      poz.setStawka(0);
      if (record.has("Stawka"))
         poz.setStawka(record.getInteger("Stawka"));
      poz.setTypTowaru(0);
      if (record.has("TypTowaru"))
         poz.setTypTowaru(record.getInteger("TypTowaru"));
      poz.setIleWZgrzewce(AmountFactory.ZERO);
      if (record.has("IleWZgrzewce"))
         poz.setIleWZgrzewce(
               AmountFactory.of(ValueConverter.toDecimal(record.getValue("IleWZgrzewce"), context)));
      // StawkaDod, Netto and Podatek default to null here, while insertPozycja defaults StawkaDod
      // to 0. The cast fixes the null argument's type as Integer.
      poz.setStawkaDod((Integer) null);
      if (record.has("StawkaDod"))
         poz.setStawkaDod(record.getInteger("StawkaDod"));
      poz.setNetto(null);
      if (record.has("Netto"))
         poz.setNetto(
               AmountFactory.of(ValueConverter.toDecimal(record.getValue("Netto"), context)));
      poz.setPodatek(null);
      if (record.has("Podatek"))
         poz.setPodatek(
               AmountFactory.of(ValueConverter.toDecimal(record.getValue("Podatek"), context)));
      return poz;
   }

   /** Aktualizacja pozycji */
   public static void updatePozycja(int dokId, int towId, DataRecord record,
         DbConnection connection, boolean closeConnection, ConversionContext context) throws DbException {
      try {
         ArrayList<QueryParam> params = new ArrayList<>();
         // The SET list and its parameters come from buildUpdateSetClause, and the key parameters
         // are added afterwards because binding is by name. The record must hold at least one
         // listed field, or the SET list is empty. Every row of the document with that towid is
         // updated.
         String sql = buildUpdateSetClause(record, params, context) + " WHERE dokid = :dokid AND towid = :towid ";

         params.add(NamedQueryHelper.namedParam("towid", towId));
         params.add(NamedQueryHelper.namedParam("dokid", dokId));

         // Passes false so that only the finally block closes the connection, which also happens
         // when execute throws.
         NamedQueryHelper.execute(connection, sql, params, "", false);
      } finally {
         if (closeConnection)
            connection.close();
      }
   }

   /** Buduje klauzulę SET dla UPDATE */
   private static String buildUpdateSetClause(DataRecord record, ArrayList<QueryParam> params,
         ConversionContext context) {
      // Each field present in the record adds "name = :name," together with a named parameter of
      // the same name; columns absent from the record keep their current values.
      String query = "UPDATE Pozdok SET ";

      // The key columns DokId, TowId and Kolejnosc are also rewritten if the record contains them.
      String fieldName = "DokId";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName, record.getInteger(fieldName)));
      }

      fieldName = "TowId";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName, record.getInteger(fieldName)));
      }

      fieldName = "Kolejnosc";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName, record.getInteger(fieldName)));
      }

      fieldName = "NrPozycji";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName, record.getInteger(fieldName)));
      }

      fieldName = "TypPoz";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName, record.getInteger(fieldName)));
      }

      fieldName = "IloscPlus";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName,
               ValueConverter.toDecimal(record.getValue(fieldName), context)));
      }

      fieldName = "IloscMinus";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName,
               ValueConverter.toDecimal(record.getValue(fieldName), context)));
      }

      fieldName = "PoziomCen";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName, record.getInteger(fieldName)));
      }

      fieldName = "Metoda";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName, record.getInteger(fieldName)));
      }

      fieldName = "CenaDomyslna";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName,
               ValueConverter.toDecimal(record.getValue(fieldName), context)));
      }

      fieldName = "CenaPrzedRab";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName,
               ValueConverter.toDecimal(record.getValue(fieldName), context)));
      }

      // As in insertPozycja, the discount is converted with toPercent rather than toDecimal.
      fieldName = "RabatProc";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName,
               ValueConverter.toPercent(record.getValue(fieldName), context)));
      }

      fieldName = "CenaPoRab";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName,
               ValueConverter.toDecimal(record.getValue(fieldName), context)));
      }

      fieldName = "Wartosc";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName,
               ValueConverter.toDecimal(record.getValue(fieldName), context)));
      }

      fieldName = "CenaDet";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName,
               ValueConverter.toDecimal(record.getValue(fieldName), context)));
      }

      fieldName = "CenaMag";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName,
               ValueConverter.toDecimal(record.getValue(fieldName), context)));
      }

      fieldName = "Stawka";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName, record.getInteger(fieldName)));
      }

      fieldName = "TypTowaru";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName, record.getInteger(fieldName)));
      }

      fieldName = "IleWZgrzewce";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName,
               ValueConverter.toDecimal(record.getValue(fieldName), context)));
      }

      fieldName = "StawkaDod";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName, record.getInteger(fieldName)));
      }

      fieldName = "Netto";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName,
               ValueConverter.toDecimal(record.getValue(fieldName), context)));
      }

      fieldName = "Podatek";
      if (record.has(fieldName)) {
         query += " " + fieldName + " = :" + fieldName + ",";
         params.add(NamedQueryHelper.namedParam(fieldName,
               ValueConverter.toDecimal(record.getValue(fieldName), context)));
      }

      // usunięcie ostatniego przecinka
      if (query.endsWith(",")) {
         // Replaces the final comma with a space instead of shortening the string. For example,
         // "UPDATE Pozdok SET  Netto = :Netto," becomes "... :Netto " before the WHERE clause is
         // appended.
         char[] chars = query.toCharArray();
         chars[chars.length - 1] = ' ';
         query = new String(chars);
      }

      return query;
   }

   /** Pobiera maksymalną kolejność */
   public static int getMaxKolejnosc(int dokId, DbConnection connection, boolean closeConnection) throws DbException {
      ArrayList<QueryParam> params = DbSessionFactory.newParamList();
      // The single ? placeholder takes dokid as parameter 1.
      params.add(DbSessionFactory.createParam(1, dokId));

      DataRecord result = DbSessionFactory.queryRecord(connection,
            "Select max(kolejnosc) as k from pozdok where dokid = ? ",
            params, null, closeConnection);

      // max over no rows is NULL and maps to 0. For example, kolejnosc values 1, 2 and 5 give 5,
      // and a document without positions gives 0.
      return (result.getInteger("k") != null) ? result.getInteger("k") : 0;
   }

   /** Usuwa pozycje wg dokId */
   public static void deleteByDokId(int dokId, DbConnection connection, boolean closeConnection) throws DbException {
      try {
         ArrayList<QueryParam> params = new ArrayList<>();
         params.add(NamedQueryHelper.namedParam("DokId", dokId));
         // Runs with closeConnection false; the finally block closes the connection if asked,
         // including after a failure.
         NamedQueryHelper.execute(connection, buildDeleteSql(), params, "", false);
      } finally {
         if (closeConnection)
            connection.close();
      }
   }
}
