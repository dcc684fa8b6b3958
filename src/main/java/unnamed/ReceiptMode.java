package unnamed;

/** Whether the printer is fiscalised or works in training mode. */
public enum ReceiptMode {
    FISCAL, TRAINING
}
