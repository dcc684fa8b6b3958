package unnamed;

import java.util.ArrayList;

/** A movement of a batch on a document item (table RuchPartii). */
public class BatchMovement extends TableRow {

    private static final String[] COLUMNS = {"RuchId", "PartiaId", "DokId", "Kolejnosc", "TypId", "Lp", "Ilosc",
        "WaznyDo"};

    @Override
    protected String table() {
        return "RuchPartii";
    }

    @Override
    protected String[] keys() {
        return new String[] {"RuchId"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    @Override
    protected String identity() {
        return "RuchId";
    }

    /**
     * Splits the request's quantity over the goods' batches in the warehouse and shop, oldest
     * first: a row per batch taken from (IloscRozPrt, NowaPartia as the request asks, the batch's
     * Cena, NrPartii and DataWazn), then a row of what no batch holds (NowaPartia as asked, the item's
     * stock price). With removeProducts the batches give up what is taken, each with its movement.
     */
    public static ArrayList<DataRecord> allocate(DbConnection connection, BatchAllocationRequest request,
            boolean close) {
        try {
            ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("TowId", request.item.getItemId());
            params.add(NamedQueryHelper.param("MagId", request.magId));
            params.add(NamedQueryHelper.param("SklepId", request.storeId));
            params.add(NamedQueryHelper.param("NrPartii", request.batchNumber));
            boolean anyNumber = request.batchNumber == null || request.batchNumber.isEmpty();
            ArrayList<Batch> batches = list(Batch::new, connection, "SELECT * FROM Partia WHERE TowId = :TowId"
                    + " AND MagId = :MagId AND SklepId = :SklepId AND Pozostalo > 0"
                    + (anyNumber ? "" : " AND NrPartii = :NrPartii") + " ORDER BY Lp", params, false);
            ArrayList<DataRecord> rows = new ArrayList<>();
            Amount left = request.quantity;
            for (Batch batch : batches) {
                if (left.signum() <= 0) {
                    break;
                }
                Amount taken = batch.amount("Pozostalo").compareTo(left) < 0 ? batch.amount("Pozostalo") : left;
                left = left.subtract(taken);
                rows.add(new DataMap().put("IloscRozPrt", taken).put("NowaPartia", request.newBatch)
                        .put("Cena", batch.get("Cena")).put("NrPartii", batch.get("NrPartii"))
                        .put("DataWazn", batch.get("DataWazn")));
                if (request.removeProducts) {
                    batch.setRemaining(batch.amount("Pozostalo").subtract(taken));
                    batch.save(true, connection, false);
                    BatchMovement out = new BatchMovement();
                    out.setBatchId(batch.getId());
                    out.setDocumentId(request.item.getDocId());
                    out.setItemId(request.item.getRecordId());
                    out.setSequenceNo(batch.getSequenceNo());
                    out.setQuantity(taken.negate());
                    out.save(true, connection, false);
                }
            }
            if (left.signum() > 0) {
                rows.add(new DataMap().put("IloscRozPrt", left).put("NowaPartia", request.newBatch)
                        .put("Cena", request.item.getMagPrice()));
            }
            return rows;
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    public void setQuantity(Amount quantity) {
        set("Ilosc", quantity);
    }

    public void setTypeId(Integer type) {
        set("TypId", type);
    }

    public void setDocumentId(Integer docId) {
        set("DokId", docId);
    }

    /** The order (record id) of the document item. */
    public void setItemId(Integer order) {
        set("Kolejnosc", order);
    }

    public void setBatchId(Integer batchId) {
        set("PartiaId", batchId);
    }

    public void setSequenceNo(Integer sequence) {
        set("Lp", sequence);
    }

    public void setValidUntil(DateSource date) {
        set("WaznyDo", date);
    }
}
