package unnamed;

/** The packaging turnover subtypes by the collection code of their numbering: ObrotFlag's values. */
public enum TdSalesType {
    tdObrotDoFV(ObrotFlag.tdObrotDoFV.getValue());

    private final int code;

    TdSalesType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
