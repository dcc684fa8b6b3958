package unnamed;

import java.util.List;

import pl.com.galnolix.pos72db.DocumentRepository;

/**
 * The documents of the POS database (a Receipt row each, id {PosId, ReceiptId}) as the EDI queue
 * and the stock corrections read them, through DocumentRepository.
 */
final class ReceiptRecords {

    private ReceiptRecords() {
    }

    private static List<SqlParameter> idParams(ObjectId id, IdConverter idConverter) {
        int[] posAndId = idConverter.toPosAndId(id);
        List<SqlParameter> params = NamedQueryHelper.paramsOf("PosId", posAndId[0]);
        params.add(NamedQueryHelper.param("ReceiptId", posAndId[1]));
        return params;
    }

    /**
     * The document with ConnectedDocumentTable, the documents linked to it either way ({DocId,
     * Type}), and withItems its lines (Items; with at, those made by then).
     */
    static DataRecord getReceipt(ObjectId id, DbConnection c, IdConverter idConverter, boolean withItems,
            boolean close, DateSource at) throws QueryException {
        try {
            DataMap receipt = new DataMap(DocumentRepository.readDocument(c, id, "", List.of(), false, false, false));
            if (withItems) {
                receipt.put("Items", list(DocumentRepository.openRecordsAt(id, at, c, false)));
            }
            ResultCursor linked = NamedQueryHelper.query(c, "SELECT r.PosId, r.ReceiptId, r.Type FROM Receipt r "
                    + "JOIN DocumentLink l ON (l.SourcePosId = r.PosId AND l.SourceReceiptId = r.ReceiptId "
                    + "AND l.PosId = :PosId AND l.ReceiptId = :ReceiptId) OR (l.PosId = r.PosId "
                    + "AND l.ReceiptId = r.ReceiptId AND l.SourcePosId = :PosId AND l.SourceReceiptId = :ReceiptId)",
                    idParams(id, idConverter), null, false);
            DataList connected = new DataList(FieldType.STRUCT);
            while (linked.next()) {
                DataRecord r = linked.getRecord();
                connected.add(new DataMap().put("DocId", idConverter.toId(r.getInt("PosId"), r.getInt("ReceiptId")))
                        .put("Type", r.getInteger("Type")));
            }
            receipt.put("ConnectedDocumentTable", connected);
            return receipt;
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    /** The Receipt row with DocumentType (its Type) and ExternalDocNumber (DocExt). */
    static DataRecord getReceiptHeader(ObjectId id, DbConnection c, IdConverter idConverter, boolean close)
            throws QueryException {
        try {
            return NamedQueryHelper.readRecord(c, "SELECT r.*, r.Type AS DocumentType, x.ExternalDocNumber "
                    + "FROM Receipt r LEFT JOIN DocExt x ON (x.PosId = r.PosId AND x.ReceiptId = r.ReceiptId) "
                    + "WHERE r.PosId = :PosId AND r.ReceiptId = :ReceiptId", idParams(id, idConverter), null,
                    "Nie znaleziono dokumentu " + id, false);
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    /**
     * The document's lines (ProductId as an id): only the active ones when activeOnly, only line
     * itemNo unless it is -1, only those made by at unless it is null.
     */
    static RecordList getReceiptLines(ObjectId id, DbConnection c, IdConverter idConverter, boolean activeOnly,
            boolean close, int itemNo, DateSource at) throws QueryException {
        try {
            ResultCursor lines = DocumentRepository.openRecordsAt(id, at, c, false);
            DataList list = new DataList(FieldType.STRUCT);
            while (lines.next()) {
                DataRecord line = lines.getRecord();
                if ((!activeOnly || line.getInt("IsActive") == 1) && (itemNo == -1 || line.getInt("ItemNo") == itemNo)) {
                    list.add(line);
                }
            }
            return list;
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    private static RecordList list(ResultCursor cursor) {
        DataList list = new DataList(FieldType.STRUCT);
        while (cursor.next()) {
            list.add(cursor.getRecord());
        }
        return list;
    }
}
