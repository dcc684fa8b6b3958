package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.ObjectId;
import unnamed.ResultCursor;
import unnamed.RowMapper;

/**
 * The working sessions of the POSes (table PosSession) and what the database keeps of them: the
 * last numbers of the document series (DocNumber), fiscal reports and session events. Ids of a
 * POS's rows are {PosId, id}.
 */
public class PosSessionDb {

    protected PosSessionDb() {
    }

    private static IdConverter converter() {
        return IdSequenceFactory.getConverter();
    }

    /**
     * The session as a cursor of at most one record: SessionId, PosId, docId (its latest document,
     * {PosId, DocId}), ShiftId (null without a shift) and LastUpdate.
     */
    public static ResultCursor readSession(DbConnection c, ObjectId sessionId, boolean close) {
        try {
            return DbSessionFactory.query(c, "SELECT SessionId, PosId, DocId, ShiftId, LastUpdate FROM PosSession"
                    + " WHERE SessionId=?", DbSessionFactory.idParams(sessionId, converter()), new SessionMapper(), false);
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    /**
     * The highest number stored for the series of the type and collection whose period starts in
     * [from, to); 0 when there is none. Numbering is kept per database, for all its sessions.
     */
    public static int readLastDocNumber(DbConnection c, ObjectId sessionId, int docType, int collectionId,
            DateSource from, DateSource to, boolean close) {
        try {
            DataRecord row = DbSessionFactory.findFirst(c, "SELECT MAX(LastNumber) AS LastNumber FROM DocNumber"
                    + " WHERE DocType=? AND CollectionId=? AND PeriodStart>=? AND PeriodStart<?",
                    DbSessionFactory.params(docType, collectionId, from, to), null, false);
            return row.getInt("LastNumber");
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    /** The newest row of the session in the table, {PosId, id}; null when it has none. */
    public static ObjectId readLastId(DbConnection c, ObjectId sessionId, String table, String idColumn,
            boolean close) {
        try {
            DataRecord row = DbSessionFactory.findFirst(c, "SELECT PosId, MAX(" + idColumn + ") AS LastId FROM "
                    + table + " WHERE SessionId=? GROUP BY PosId", DbSessionFactory.idParams(sessionId, converter()),
                    null, false);
            return row == null ? null : converter().toId(row.getInt("PosId"), row.getInt("LastId"));
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    private static class SessionMapper implements RowMapper {

        private static final String[] FIELDS = {"SessionId", "PosId", "docId", "ShiftId", "LastUpdate"};

        @Override
        public ColumnMap defineColumns(ColumnMap fromDb) {
            ColumnMap columns = DataUtils.newColumnMap();
            for (int i = 0; i < FIELDS.length; i++) {
                columns.put(FIELDS[i], new ColumnSpec(i, i < 4 ? FieldType.IDENTIFIER : FieldType.DATE));
            }
            return columns;
        }

        @Override
        public Object[] mapRow(ColumnMap fromDb, Object[] row) {
            IdConverter conv = converter();
            Object docId = row[fromDb.get("DocId").getIndex()];
            Object shiftId = row[fromDb.get("ShiftId").getIndex()];
            int posId = DataUtils.toInt(row[fromDb.get("PosId").getIndex()]);
            return new Object[] {conv.toId(DataUtils.toInt(row[fromDb.get("SessionId").getIndex()])), conv.toId(posId),
                docId == null ? null : conv.toId(posId, DataUtils.toInt(docId)),
                shiftId == null ? null : conv.toId(DataUtils.toInt(shiftId)), row[fromDb.get("LastUpdate").getIndex()]};
        }
    }
}
