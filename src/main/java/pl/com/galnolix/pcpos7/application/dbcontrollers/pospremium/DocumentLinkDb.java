/*
 * Static helpers over table DocumentLink. Each opens no connection of its own, and closes the one
 * given in finally only when close is true. Ids are decoded by the application's IdConverter into
 * int parts that fill the key columns. link runs unlink on the same connection first, so a pair is
 * stored at most once.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.List;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.ObjectId;
import unnamed.ResultCursor;

/** Which documents a document was made from (table DocumentLink); ids are {PosId, ReceiptId}. */
public final class DocumentLinkDb {

    private DocumentLinkDb() {
    }

    /**
     * Puts the document's decoded parts first, then the source's. If the document decodes to {3,
     * 17} and the source to {3, 9}, the list is [3, 17, 3, 9]. This order must match PosId,
     * ReceiptId, SourcePosId, SourceReceiptId in the INSERT and DELETE.
     */
    private static List<Object> key(ObjectId documentId, ObjectId sourceId) {
        IdConverter converter = ApplicationContext.getIdConverter();
        List<Object> values = new ArrayList<>();
        for (ObjectId id : new ObjectId[] { documentId, sourceId }) {
            for (int part : converter.decode(id)) {
                values.add(part);
            }
        }
        return values;
    }

    /** The links of the document: DocumentId and SourceId, one record each. */
    public static ResultCursor openLinks(ObjectId documentId, DbConnection c, boolean close) {
        try {
            IdConverter converter = ApplicationContext.getIdConverter();
            int[] id = converter.decode(documentId);
            // Only the first two decoded parts of the document id are used as PosId and ReceiptId.
            ResultCursor rows = DbSessionFactory.query(c, "SELECT * FROM DocumentLink WHERE PosId = ? AND ReceiptId = ? "
                    + "ORDER BY SourcePosId, SourceReceiptId", DbSessionFactory.params(id[0], id[1]), null, false);
            List<DataRecord> links = new ArrayList<>();
            while (rows.next()) {
                DataRecord row = rows.getRecord();
                links.add(new DataMap().put("DocumentId", documentId).put("SourceId",
                        converter.toId(row.getInt("SourcePosId"), row.getInt("SourceReceiptId"))));
            }
            // The rows are copied into a list first, so the returned cursor can still be read
            // after the connection is closed in finally.
            return new ResultCursor(links);
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    /** Records that the document was made from the source (once). */
    public static void link(ObjectId documentId, ObjectId sourceId, DbConnection c, boolean close) {
        try {
            // Passes close false so the connection stays open for the insert; repeated calls for
            // the same pair leave one row.
            unlink(documentId, sourceId, c, false);
            DbSessionFactory.executeUpdate(c, "INSERT INTO DocumentLink (PosId, ReceiptId, SourcePosId, SourceReceiptId) "
                    + "VALUES (?, ?, ?, ?)", DbSessionFactory.params(key(documentId, sourceId).toArray()), "", false);
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    public static void unlink(ObjectId documentId, ObjectId sourceId, DbConnection c, boolean close) {
        try {
            // The count of deleted rows is not checked, so a pair with no link passes without
            // error.
            DbSessionFactory.executeUpdate(c, "DELETE FROM DocumentLink WHERE PosId = ? AND ReceiptId = ? "
                    + "AND SourcePosId = ? AND SourceReceiptId = ?", DbSessionFactory.params(key(documentId, sourceId)
                    .toArray()), "", false);
        } finally {
            if (close) {
                c.close();
            }
        }
    }
}
