/*
 * Exercises DiscountLevelDb's write, delete and read paths against one test database, with every
 * level id derived from its LevelNumber by the shared converter. The single test is a sequence in
 * which later steps depend on rows left by earlier ones. NORMAL writes assign the id from the
 * number and reject clashes, and a deleted level's number can be reused. The synchronisation modes
 * insert or overwrite given ids, and regeneration writes only a newer copy. The final reads check
 * that the buffer and since-time queries see only the rows the sequence left active or recent.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.ObjectId;
import unnamed.ResultCursor;

class DiscountLevelDbTest {

    /**
     * The tests expect a level's id to equal IDS.toId(LevelNumber), so this one converter is
     * passed to every DiscountLevelDb call.
     */
    private static final IdConverter IDS = IdSequenceFactory.getConverter();

    /**
     * Builds an undeleted level whose Creation and LastUpdate are both the start of the given
     * year; the year lets a REGENERATEDATABASE write be older or newer than the stored row.
     */
    private static DataMap level(ObjectId id, int number, String rate, int year) {
        return new DataMap().put("DiscountLevelId", id).put("LevelNumber", number)
                .put("DiscountValue", new BigDecimal(rate)).put("IsDeleted", false)
                .put("Creation", DateUtils.of(year, 1, 1).toDate()).put("LastUpdate", DateUtils.of(year, 1, 1).toDate());
    }

    /**
     * Reads the level by the id derived from its number, so it throws ConfigException for a number
     * never written, as the last assertion shows.
     */
    private static BigDecimal rate(DbConnection c, int number) {
        return DiscountLevelDb.readDiscountLevel(c, IDS.toId(number), false, IDS).getDecimal("DiscountValue");
    }

    @Test
    void writesLevelsByNumberInEachMode() throws Exception {
        DbConnection c = PremiumTestDb.connect("premiumdiscounts");
        // In NORMAL mode the fresh ObjectId is not kept: the stored id comes from LevelNumber 3.
        DataRecord written = DiscountLevelDb.writeDiscountLevel(c, level(new ObjectId(), 3, "5", 2020),
                WriteMode.NORMAL, false, IDS);
        assertEquals(IDS.toId(3), written.getId("DiscountLevelId"));
        // Three NORMAL writes must fail with ConfigException: a second level 3, level number 10,
        // and the existing id 3 carrying a different number 4.
        assertThrows(ConfigException.class, () -> DiscountLevelDb.writeDiscountLevel(c,
                level(new ObjectId(), 3, "6", 2020), WriteMode.NORMAL, false, IDS));
        assertThrows(ConfigException.class, () -> DiscountLevelDb.writeDiscountLevel(c,
                level(new ObjectId(), 10, "6", 2020), WriteMode.NORMAL, false, IDS));
        assertThrows(ConfigException.class, () -> DiscountLevelDb.writeDiscountLevel(c,
                level(IDS.toId(3), 4, "6", 2020), WriteMode.NORMAL, false, IDS));
        // A failed write must not leave a transaction open on the shared connection, or the later
        // steps would run inside it.
        assertFalse(c.isInTransaction());

        // A deleted level's number is taken again by a new level without an id.
        DiscountLevelDb.deleteDiscountLevel(c, IDS.toId(3), IDS);
        // Deletion marks the row rather than removing it, which is why it can still be read by id.
        assertTrue(DiscountLevelDb.readDiscountLevel(c, IDS.toId(3), false, IDS).getBoolean("IsDeleted"));
        // Number 3 is taken again by a write without an id; this revives row 3 with rate 7.5 and
        // clears IsDeleted.
        DiscountLevelDb.writeDiscountLevel(c, level(new ObjectId(), 3, "7.5", 2020), WriteMode.NORMAL, false, IDS);
        // compareTo is used because BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal("7.5").compareTo(rate(c, 3)));
        assertFalse(DiscountLevelDb.readDiscountLevel(c, IDS.toId(3), false, IDS).getBoolean("IsDeleted"));

        // SYNCHRONIZATION inserts under the given id 4 and refuses a second write of the same id.
        DiscountLevelDb.writeDiscountLevel(c, level(IDS.toId(4), 4, "10", 2020), WriteMode.SYNCHRONIZATION, false, IDS);
        assertThrows(ConfigException.class, () -> DiscountLevelDb.writeDiscountLevel(c,
                level(IDS.toId(4), 4, "11", 2020), WriteMode.SYNCHRONIZATION, false, IDS));
        assertFalse(c.isInTransaction());
        // SYNCHRONIZATION_WITH_CHECK overwrites the existing id 4 (rate 12) and inserts the
        // missing id 5.
        DiscountLevelDb.writeDiscountLevel(c, level(IDS.toId(4), 4, "12", 2020), WriteMode.SYNCHRONIZATION_WITH_CHECK,
                false, IDS);
        DiscountLevelDb.writeDiscountLevel(c, level(IDS.toId(5), 5, "13", 2020), WriteMode.SYNCHRONIZATION_WITH_CHECK,
                false, IDS);
        assertEquals(0, new BigDecimal("12").compareTo(rate(c, 4)));
        // REGENERATEDATABASE skips this copy because its LastUpdate is older than the stored one,
        // so the rate stays 12; the newer copy below replaces both the rate and LastUpdate.
        DiscountLevelDb.writeDiscountLevel(c, level(IDS.toId(4), 4, "1", 2001), WriteMode.REGENERATEDATABASE, false, IDS);
        assertEquals(0, new BigDecimal("12").compareTo(rate(c, 4)));
        DiscountLevelDb.writeDiscountLevel(c, level(IDS.toId(4), 4, "14", 2099), WriteMode.REGENERATEDATABASE, false, IDS);
        assertEquals(0, new BigDecimal("14").compareTo(rate(c, 4)));
        assertEquals(DateUtils.of(2099, 1, 1).toDate(),
                DiscountLevelDb.readDiscountLevel(c, IDS.toId(4), false, IDS).getDate("LastUpdate"));

        // Of levels 3, 4 and 5, deleting 5 leaves two active rows, read here over a fresh
        // connection.
        DiscountLevelDb.deleteDiscountLevel(c, IDS.toId(5), IDS);
        ResultCursor active = DiscountLevelDb.readDiscountLevelsForBuffer(PremiumTestDb.connect("premiumdiscounts"),
                IDS);
        int count = 0;
        while (active.next()) {
            assertFalse(active.getRecord().getBoolean("IsDeleted"));
            count++;
        }
        assertEquals(2, count);
        // Only level 4 was stamped after the cut-off, so it is the single row counted and
        // returned.
        assertEquals(1, DiscountLevelDb.countSinceLastUpdate(c, DateUtils.of(2098, 1, 1), false));
        ResultCursor since = DiscountLevelDb.readDiscountLevelsSince(c, DateUtils.of(2098, 1, 1), false, IDS);
        assertTrue(since.next());
        assertEquals(4, since.getRecord().getInt("LevelNumber"));
        // Level 8 was never written, so reading it fails.
        assertThrows(ConfigException.class, () -> DiscountLevelDb.readDiscountLevel(c, IDS.toId(8), false, IDS));
    }
}
