package unnamed;

/** The cash documents whose settings a data-exchange source gives (DataExchangeSource.queryByType). */
public enum CashDocumentType {
    PayIn, PayOut, Receipt, InvoiceForReceipt, ReceiptRefund, InternalDeliveryCorrection, Domestic_Release
}
