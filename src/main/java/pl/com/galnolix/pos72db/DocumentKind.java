package pl.com.galnolix.pos72db;

/** Kinds of documents; the name is the key of the kind's settings (numbering format, description). */
public enum DocumentKind {
    PAY_IN,
    PAY_OUT,
    NON_CANCEL_RECEIPT,
    INVOICEFORRECEIPT,
    RECEIPTREFUND,
    FORMULA,
    FORMULA_CORRECTION,
    DOMESTIC_RELEASE,
    RECEIPTEXTERNALRELEASE,
    EXTERNALRELEASE,
    NOTAOBCIAZENIOWA,
    WYDANIE_PREZENTU,
    PRZYJECIE_ZUZYTYCH_OPAKOWAN,
    PRZESUNIECIE_TOWARU,
    RECEIPTREFUNDINVOICE,
    FAKTURA_VAT,
    PW,
    OBROT_OPAKOWANIAMI,
    ZWROT_DO_FAKTURY,
    KOR_WZ,
    InvoiceVatCorrection,
    RECEIPT_REFUND_NIP_450zl,
    ZAMROZENIE_REMANENTU
}
