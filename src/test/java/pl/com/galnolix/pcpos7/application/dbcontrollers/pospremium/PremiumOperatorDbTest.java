/*
 * Tests the static operator and profile routines of PremiumOperatorDb on separate named in-memory
 * databases, so row counts in one test do not see rows from another. The sent helper builds an
 * operator record as an exchange delivers it, and profile builds a profile record with an optional
 * id and authority list. The tests check how operators are matched, first by external id and then
 * by login, how profiles are found by role, and where settings are stored. They also check how
 * each write mode treats a profile that already exists.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.WriteMode;
import unnamed.CalendarDate;
import unnamed.ConfigException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbId;
import unnamed.DbRecord;
import unnamed.DbSqlException;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.ObjectId;
import unnamed.RecordList;
import unnamed.ResultCursor;

class PremiumOperatorDbTest {

    /**
     * One converter is shared by every profile write and listing in this class.
     */
    private static final IdConverter IDS = IdSequenceFactory.getConverter();

    /**
     * The role becomes the type of the operator's profile, as the join after the first write shows
     * with role 3. Login goes under "Identifier" and the external id under "OperatorExtId".
     */
    private static DbRecord sent(String extId, String login, int role) {
        return DbRecord.of(new DataMap().put("OperatorExtId", extId).put("Identifier", login).put("Role", role)
                .put("Name", "Jan").put("FamilyName", "Nowak").put("Description", "kasjer").put("CashierNumber", 7)
                .put("IdCardCode", "C7").put("CashLimit", new BigDecimal("500")).put("password", "tajne"));
    }

    /**
     * MAX picks the highest operator id carrying that external id, and the result is cast to
     * Integer.
     */
    private static int operatorId(DbConnection c, String extId) throws Exception {
        return (Integer) PremiumTestDb.value(c, "SELECT MAX(OperatorId) FROM Operator WHERE ExternalId = '" + extId + "'");
    }

    @Test
    void exchangeWritesOperatorsWithTheirProfilesAndSettings() throws Exception {
        DbConnection c = PremiumTestDb.connect("premiumoperators");
        PremiumOperatorDb.writeOperator(sent("E1", "jnowak", 3), c, "", false);
        int id = operatorId(c, "E1");
        assertEquals(3, PremiumTestDb.value(c, "SELECT p.Type FROM Operator o JOIN OperatorProfile p "
                + "ON o.ProfileId = p.ProfileId WHERE o.OperatorId = " + id));
        DataRecord read = PremiumOperatorDb.readActiveOperatorByExternalId(c, "E1", false);
        assertEquals(new ObjectId(id), read.getId("OperatorId"));
        assertEquals("jnowak", read.getString("LoginName"));
        // compareTo ignores scale, so a stored 500.00 still matches 500, where equals would not.
        assertEquals(0, new BigDecimal("500").compareTo(read.getDecimal("CashLimit")));
        // The name is read back as Name and FamilyName joined by a space.
        assertEquals("Jan Nowak", PremiumOperatorDb.readOperatorName(c, new ObjectId(id), false));

        // Sent again under its external id: the same operator, its profile found by role, settings stored.
        PremiumOperatorDb.writeOperator(DbRecord.of(new DataMap(sent("E1", "jnowak", 3)).put("FamilyName", "Kowal")
                .put("guid", "G-1").put("Language", "en")), c, "", false);
        assertEquals(id, operatorId(c, "E1"));
        // The second write reuses the profile found for role 3 instead of adding a second one.
        assertEquals(1L, PremiumTestDb.value(c, "SELECT COUNT(*) FROM OperatorProfile"));
        assertEquals("Kowal", PremiumTestDb.value(c, "SELECT FamilyName FROM Operator WHERE OperatorId = " + id));
        assertEquals("G-1", PremiumOperatorDb.readOperatorSetting(c, id, "extension", "GUID", false));
        // The sent language "en" is stored upper-cased as "EN" under UserInterface.
        assertEquals("EN", PremiumOperatorDb.readOperatorSetting(c, id, "UserInterface", "Language", false));

        // An operator without an external id is found by its login and given the sent one.
        PremiumTestDb.run(c, "INSERT INTO Operator (LoginName, Name, IsActive) VALUES ('akowal', 'Anna', 1)");
        PremiumOperatorDb.writeOperator(sent("E2", "akowal", 3), c, "", false);
        // Still two operators, so the login match updated the existing row rather than inserting a
        // new one. Its family name now comes from the sent record.
        assertEquals(2L, PremiumTestDb.value(c, "SELECT COUNT(*) FROM Operator"));
        assertEquals("Nowak", PremiumTestDb.value(c, "SELECT FamilyName FROM Operator WHERE ExternalId = 'E2'"));
        // A new operator sent inactive is not written.
        PremiumOperatorDb.writeOperator(DbRecord.of(new DataMap(sent("E3", "nowy", 3)).put("isActive", false)), c, "", false);
        assertEquals(2L, PremiumTestDb.value(c, "SELECT COUNT(*) FROM Operator"));
        // No transaction is left open after these writes, including the skipped inactive one.
        assertFalse(c.isInTransaction());

        PremiumOperatorDb.deleteOperatorByExternalId("E2", c, false);
        // The id key here is the lower-case "operatorid". After this call, operator id answers to
        // E9 instead of E1.
        PremiumOperatorDb.updateOperatorExternalId(DbRecord.of(new DataMap().put("operatorid", new ObjectId(id))
                .put("OperatorExtId", "E9")), c, false);
        assertThrows(ConfigException.class, () -> PremiumOperatorDb.readActiveOperatorByExternalId(c, "E2", false));
        assertEquals(id, PremiumOperatorDb.readActiveOperatorByExternalId(c, "E9", false).getId("OperatorId")
                .intValue());
        assertEquals(1, count(PremiumOperatorDb.listOperators(c, true, false)));
        // With the first flag true only one operator is listed. With it false the deleted E2 is
        // counted too, giving two.
        assertEquals(2, count(PremiumOperatorDb.listOperators(c, false, false)));
        CalendarDate lastYear = new CalendarDate(DateUtils.now().addDays(-365).getTime());
        // A fresh connection to the same name sees these rows, so the named in-memory database
        // outlives any single connection.
        assertEquals(2, PremiumOperatorDb.countOperatorsSince(PremiumTestDb.connect("premiumoperators"), lastYear));
        assertEquals(1, count(PremiumOperatorDb.listOperatorsSince(PremiumTestDb.connect("premiumoperators"), true,
                lastYear)));

        DataRecord deactivated = PremiumOperatorDb.deactivateOperator(c, new ObjectId(id));
        assertTrue(deactivated.getBoolean("IsDeleted"));
        // Deactivating closes the passed connection, which is why this call comes last in the
        // test.
        assertTrue(c.getJdbcConnection().isClosed());
    }

    @Test
    void aNewOperatorGetsTheGuidAndLanguageSentWithIt() throws Exception {
        DbConnection c = PremiumTestDb.connect("premiumnewoperator");
        PremiumOperatorDb.writeOperator(DbRecord.of(new DataMap(sent("E5", "nowy5", 3)).put("guid", "G-5")
                .put("Language", "en")), c, "", false);
        int id = operatorId(c, "E5");
        assertEquals("G-5", PremiumOperatorDb.readOperatorSetting(c, id, "extension", "GUID", false));
        assertEquals("EN", PremiumOperatorDb.readOperatorSetting(c, id, "UserInterface", "Language", false));
    }

    private static int count(ResultCursor cursor) {
        int n = 0;
        while (cursor.next()) {
            n++;
        }
        return n;
    }

    /**
     * LastUpdate is January 1 of the given year, and each authority has Type "1". ProfileId is set
     * only when an id is given, and AUTHORITIES only when at least one authority is named.
     */
    private static DbRecord profile(ObjectId id, String name, int type, int year, String... authorities) {
        DataMap p = new DataMap().put("Name", name).put("Type", type)
                .put("LastUpdate", DateUtils.of(year, 1, 1).toDate());
        if (id != null) {
            p.put("ProfileId", id);
        }
        if (authorities.length > 0) {
            DataList list = new DataList(FieldType.STRUCT);
            for (String a : authorities) {
                list.add(new DataMap().put("Name", a).put("Type", "1"));
            }
            p.put("AUTHORITIES", list);
        }
        return DbRecord.of(p);
    }

    @Test
    void writesProfilesInEachModeWithTheirAuthorities() throws Exception {
        DbConnection c = PremiumTestDb.connect("premiumprofiles");
        // A profile written without an id or external id is stored with a null ExternalId.
        DbId kasjer = PremiumOperatorDb.writeProfile(c, profile(null, "Kasjer", 1, 2020, "Sprzedaz", "Zwrot"), IDS, "",
                WriteMode.NORMAL, false, true, false);
        assertNull(PremiumTestDb.value(c, "SELECT ExternalId FROM OperatorProfile"));
        // Writing again under the returned id renames the profile and cuts its authorities to one,
        // as the listing at the end shows.
        PremiumOperatorDb.writeProfile(c, profile((ObjectId) kasjer, "Kasjer 2", 1, 2020, "Sprzedaz"), IDS, "",
                WriteMode.NORMAL, false, true, false);
        // A profile sent with an unknown external id takes over the stored profile of its type, if any.
        DataMap byExtId = new DataMap().put("Name", "Kierownik").put("Type", 2).put("ExternalId", "K");
        // With no stored profile of type 2, nothing is written and the id -1 comes back.
        assertEquals(new ObjectId(-1), PremiumOperatorDb.writeProfile(c, DbRecord.of(byExtId), IDS, "",
                WriteMode.NORMAL, false, true, false));
        PremiumTestDb.run(c, "INSERT INTO OperatorProfile (Type, Name) VALUES (2, 'Kierownik')");
        // Now the type-2 row exists, so it is taken over and given external id "K". A later write
        // with "K" returns the same id and renames it, leaving two profiles in all.
        DbId kierownik = PremiumOperatorDb.writeProfile(c, DbRecord.of(byExtId), IDS, "", WriteMode.NORMAL, false, true,
                false);
        assertEquals("K", PremiumTestDb.value(c, "SELECT ExternalId FROM OperatorProfile WHERE Type = 2"));
        assertEquals(kierownik, PremiumOperatorDb.writeProfile(c, DbRecord.of(byExtId.put("Name", "Szef")), IDS, "",
                WriteMode.NORMAL, false, true, false));
        assertEquals("Szef", PremiumTestDb.value(c, "SELECT Name FROM OperatorProfile WHERE Type = 2"));
        assertEquals(2L, PremiumTestDb.value(c, "SELECT COUNT(*) FROM OperatorProfile"));

        ObjectId given = new ObjectId(40);
        // A given id 40 with SYNCHRONIZATION_WITH_CHECK inserts a new row under that id.
        PremiumOperatorDb.writeProfile(c, profile(given, "Z centrali", 5, 2020), IDS, "", WriteMode.SYNCHRONIZATION_WITH_CHECK,
                true, true, false);
        // With REGENERATEDATABASE, a LastUpdate of 2001, older than the stored 2020, leaves the
        // row unchanged. The 2099 write below is newer and replaces the name.
        PremiumOperatorDb.writeProfile(c, profile(given, "Stara kopia", 5, 2001), IDS, "", WriteMode.REGENERATEDATABASE,
                true, true, false);
        assertEquals("Z centrali", PremiumTestDb.value(c, "SELECT Name FROM OperatorProfile WHERE ProfileId = 40"));
        PremiumOperatorDb.writeProfile(c, profile(given, "Nowa", 5, 2099), IDS, "", WriteMode.REGENERATEDATABASE, true,
                true, false);
        assertEquals("Nowa", PremiumTestDb.value(c, "SELECT Name FROM OperatorProfile WHERE ProfileId = 40"));
        // Plain SYNCHRONIZATION with an id already stored fails with DbSqlException, and no
        // transaction is left open afterward.
        assertThrows(DbSqlException.class, () -> PremiumOperatorDb.writeProfile(c, profile(given, "X", 5, 2020), IDS,
                "", WriteMode.SYNCHRONIZATION, true, true, false));
        assertFalse(c.isInTransaction());

        ResultCursor profiles = PremiumOperatorDb.listProfiles(c, IDS, false);
        assertTrue(profiles.next());
        DataRecord first = profiles.getRecord();
        // The first profile listed is Kasjer, holding only the single authority from its rewrite.
        assertEquals(kasjer, first.getId("ProfileId"));
        RecordList authorities = first.getList("AUTHORITIES");
        assertEquals(1, authorities.size());
        assertEquals("Sprzedaz", ((DataRecord) authorities.get(0)).getString("Name"));
        CalendarDate lastYear = new CalendarDate(DateUtils.now().addDays(-365).getTime());
        assertEquals(3, PremiumOperatorDb.countProfilesSince(PremiumTestDb.connect("premiumprofiles"), lastYear));
        assertEquals(3, count(PremiumOperatorDb.listProfilesSince(c, IDS, lastYear, false)));
    }
}
