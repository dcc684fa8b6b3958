package unnamed;

/** Kind of a packaging turnover document, a subtype of its numbering format. */
public enum ObrotFlag {
    tdObrotDoFV(1);

    private final int value;

    ObrotFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
