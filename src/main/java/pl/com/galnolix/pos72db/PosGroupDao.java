package pl.com.galnolix.pos72db;

import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;
import unnamed.IdConverter;
import unnamed.ObjectId;
import unnamed.QueryException;
import unnamed.ResultCursor;

/** Reads the groups of POS terminals (table PosGroup) and the terminals of a group. */
public final class PosGroupDao {

    private static final String SELECT = "SELECT PosGroupId, Name, IsActive, Creation, LastUpdate FROM PosGroup";

    private PosGroupDao() {
    }

    /** The group of that id, the connection closed after; QueryException when there is none. */
    public static DataRecord readPosGroup(IdConverter converter, ObjectId id, DbConnection c) throws QueryException {
        return DbSessionFactory.readRecord(c, SELECT + " WHERE PosGroupId = ?", DbSessionFactory.idParams(id, converter),
                new PosGroupMapper(converter), "Nie znaleziono grupy kas " + id, true);
    }

    /** The POS terminals of the group. */
    public static ResultCursor openPosGroupCursor(IdConverter converter, ObjectId id, DbConnection c)
            throws QueryException {
        return DbSessionFactory.query(c, "SELECT PosId, PosGroupId, Number, Name, IsActive, Type, Externalid, Creation, "
                + "LastUpdate FROM Pos WHERE PosGroupId = ? ORDER BY Number, PosId",
                DbSessionFactory.idParams(id, converter), new PosRecordMapper(converter, c), false);
    }

    /** Every group, deleted ones too, by name. */
    public static ResultCursor listPosGroups(IdConverter converter, DbConnection c, boolean close) throws QueryException {
        return DbSessionFactory.query(c, SELECT + " ORDER BY Name, PosGroupId", null, new PosGroupMapper(converter),
                close);
    }
}
