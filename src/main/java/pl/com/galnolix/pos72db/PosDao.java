package pl.com.galnolix.pos72db;

import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;
import unnamed.IdConverter;
import unnamed.ObjectId;
import unnamed.QueryException;
import unnamed.ResultCursor;

/** Reads the POS terminals (table Pos) as PosRepository maps them: PrinterId, PosGroupId, Number, Name, IsDeleted... */
public final class PosDao {

    private static final String SELECT = "SELECT PosId, PosGroupId, Number, Name, IsActive, Type, Externalid, "
            + "Creation, LastUpdate FROM Pos";

    private PosDao() {
    }

    /** The POS of that id, the connection closed after; QueryException when there is none. */
    public static DataRecord readPos(IdConverter converter, ObjectId id, DbConnection c) throws QueryException {
        return DbSessionFactory.readRecord(c, SELECT + " WHERE PosId = ?", DbSessionFactory.idParams(id, converter),
                new PosRecordMapper(converter, c), "Nie znaleziono kasy " + id, true);
    }

    /** Every POS, deleted ones too, by number. */
    public static ResultCursor listPos(IdConverter converter, DbConnection c, boolean close) throws QueryException {
        return DbSessionFactory.query(c, SELECT + " ORDER BY Number, PosId", null, new PosRecordMapper(converter, c),
                close);
    }
}
