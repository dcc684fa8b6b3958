package pl.com.galnolix.pcpos7.application.main;

import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;
import unnamed.IdConverter;
import unnamed.ObjectId;
import unnamed.QueryException;
import unnamed.ResultCursor;

/** The entries of the document log (table AuditLog) on a connection of the application. */
public class AuditDao {

    private final DbConnection connection;
    private final IdConverter converter;

    public AuditDao(DbConnection connection, IdConverter converter) {
        this.connection = connection;
        this.converter = converter;
    }

    /** The entries of the document ({PosId, ReceiptId}) made between the dates, the oldest first. */
    public ResultCursor openEntries(ObjectId documentId, DateSource from, DateSource to) throws QueryException {
        int[] id = converter.decode(documentId);
        return DbSessionFactory.query(connection, "SELECT EntryId, EntryDate, OperatorId, Description FROM AuditLog "
                + "WHERE PosId = ? AND ReceiptId = ? AND EntryDate >= ? AND EntryDate <= ? ORDER BY EntryDate, EntryId",
                DbSessionFactory.params(id[0], id[1], from, to), null, false);
    }
}
