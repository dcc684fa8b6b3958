package unnamed;

/** What BatchMovement.allocate takes: the item and quantity to find batches for. */
public class BatchAllocationRequest {

    /** The item taking the goods out: its goods, document and order. */
    public DocumentItem item;
    public Amount quantity;
    /** Only batches of this number; empty or null: any. */
    public String batchNumber;
    public int magId;
    public int storeId;
    /** The rows from batches are to come back as new batches. */
    public boolean newBatch;
    public String documentNumber;
    public Integer sourceOrgId;
    /** The quantity is taken off the batches, each with its movement on the item. */
    public boolean removeProducts;
}
