/*
 * Covers the building blocks of the data layer. DataMap gives field access by case-insensitive
 * name with type conversion. Named and positional SQL parameters run over a connection from
 * connect, and a row mapper shapes query results. Amount handles arithmetic, rounding and
 * formatting, and DateUtils handles parsing. Each database test opens its own in-memory connection
 * and closes it at the end.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.DriverManager;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.StructureVersionMapper;

class DataLayerTest {

    /**
     * Switches the driver to in-memory mode before loading it, opens a session on the pcposdemo
     * source and returns that session's DbConnection.
     */
    private static DbConnection connect() throws Exception {
        System.setProperty("odbc.dir", "mem");
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        return DbSessionFactory.createSession(DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "x"), 10,
                "test", 1, null).getConnection();
    }

    @Test
    void recordFieldsIgnoreCaseAndConvertTypes() {
        DataMap record = new DataMap();
        record.put("ShiftId", 7);
        record.put("IsActive", 1);
        record.put("Rate", new BigDecimal("4.50"));
        record.put("Note", null);
        // Field names match regardless of case, and values convert on read: 7 becomes an ObjectId,
        // 1 a true boolean, and 4.50 an Amount equal to 4.5.
        assertEquals(7, record.getInt("SHIFTID"));
        assertEquals(new ObjectId(7), record.getId("shiftid"));
        assertTrue(record.getBoolean("isactive"));
        assertEquals(AmountFactory.parse("4.5"), record.getAmount("rate"));
        // A field set to null exists without holding a value; getInteger gives null for it while
        // getInt gives 0.
        assertTrue(record.hasField("NOTE"));
        assertFalse(record.hasValue("Note"));
        assertNull(record.getInteger("Note"));
        assertEquals(0, record.getInt("Note"));
        // A field that was never set throws instead of reading as null.
        assertThrows(DataAccessException.class, () -> record.getString("Missing"));
        // A STRUCT list accepts only records.
        assertThrows(DataAccessException.class, () -> new DataList(FieldType.STRUCT).add("not a record"));
    }

    @Test
    void namedParametersBindWithoutRegardToCase() throws Exception {
        DbConnection connection = connect();
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        // ":name" binds the parameter added as "NAME". An extra unused parameter is allowed.
        params.add(NamedQueryHelper.param("NAME", "a:b"));
        params.add(NamedQueryHelper.param("unused", 1));
        int id = NamedQueryHelper.execute(connection,
                "Insert into PosGroup (Name, IsActive, LastUpdate) values (:name, 1, getdate())", params, "", true);
        // The value returned by execute is then used as the new row's PosGroupId.
        assertTrue(id > 0);
        DataRecord record = NamedQueryHelper.readRecord(connection,
                "select Name, ':x' as Literal from PosGroup where PosGroupId = :posgroupid",
                NamedQueryHelper.createParameters("PosGroupId", new ObjectId(id), IdSequenceFactory.getConverter()),
                null, "", false);
        assertEquals("a:b", record.getString("name"));
        // A colon inside a quoted literal is left alone rather than bound as a parameter.
        assertEquals(":x", record.getString("literal"));
        assertEquals(1, DbSessionFactory.executeUpdate(connection, "update PosGroup set IsActive = ? where PosGroupId = ?",
                DbSessionFactory.params(0, id), "", true));
        // Reading with an id that matches no row throws rather than returning null.
        assertThrows(DbQueryException.class, () -> DbSessionFactory.readRecord(connection,
                "select * from PosGroup where PosGroupId = ?", DbSessionFactory.params(-1), null, "brak", true));
        connection.close();
    }

    @Test
    void rowMapperShapesTheRecord() throws Exception {
        DbConnection connection = connect();
        ResultCursor cursor = DbSessionFactory.query(connection, "select 72 as version, 3 as STATUS, 9 as Extra",
                DbSessionFactory.noParams(), new StructureVersionMapper(), true);
        // The JDBC connection is already closed when the query returns, yet the cursor still
        // yields its row, so the row was read before closing.
        assertTrue(connection.getJdbcConnection().isClosed());
        assertTrue(cursor.next());
        // StructureVersionMapper keeps version as a string and status as a number, matches their
        // names regardless of case, and drops Extra.
        assertEquals("72", cursor.getRecord().getString("Version"));
        assertEquals(3, cursor.getRecord().getInt("status"));
        assertFalse(cursor.getRecord().hasField("Extra"));
        assertFalse(cursor.next());
        connection.close();
    }

    @Test
    void amountArithmeticAndRounding() {
        // A comma is accepted as the decimal separator. 2.345 rounds half up to 2.35, and its
        // negation rounded DOWN becomes -2.34.
        Amount price = AmountFactory.parse("2,345");
        assertEquals("2.35", price.round(2).toString());
        assertEquals("-2.34", price.negate().round(java.math.RoundingMode.DOWN, 2).toString());
        assertEquals("0.33", AmountFactory.ONE.divide(AmountFactory.of(3), 2).toString());
        // compareTo ignores scale, so 1.50 equals 1.5.
        assertEquals(0, AmountFactory.parse("1.50").compareTo(AmountFactory.of(1.5)));
        // 600 divided by 255 gives quotient 2 and remainder 90, since 600 - 2 × 255 = 90.
        DivisionResult[] chunks = AmountFactory.of(600).divideWithRemainder(AmountFactory.of(255));
        assertEquals(2, chunks[0].intValue());
        assertEquals(90, chunks[1].intValue());
        assertEquals("1234.57", AmountFactory.parse("1234.565").format("0.00"));
        // 1.2345 converts to 1235, which fits a factor of 1000 with half-up rounding.
        assertEquals(1235, AmountFactory.parse("1.2345").convert(AmountFactory.QUANTITY_UNIT).toInt());
        assertThrows(DataFormatException.class, () -> AmountFactory.parse("12a"));
    }

    @Test
    void datesParseAndFormat() {
        DateSource date = DateUtils.parse("dd.MM.yyyy HH:mm", "29.06.2007 17:59");
        // toString always prints seconds, and getMonth counts from 1.
        assertEquals("2007-06-29 17:59:00", date.toString());
        assertEquals(6, date.getMonth());
        // dateOnly drops the time, and adding two days crosses into the next month.
        assertEquals("2007-07-01", date.dateOnly().adjust(2).format("yyyy-MM-dd"));
        assertEquals(date, DateUtils.fromDate(date.toDate()));
        // A four-digit year below 2000 parses as written, while text with dashes fails the
        // yyyyMMdd pattern.
        assertEquals(1007, DateUtils.parse("yyyyMMdd", "10070810").getYear());
        assertThrows(DataFormatException.class, () -> DateUtils.parse("yyyyMMdd", "2007-08-10"));
    }
}
