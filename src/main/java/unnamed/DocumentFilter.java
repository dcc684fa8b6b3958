package unnamed;

/** Which documents a query takes: those of the given type codes (Receipt.Type), all when none is given. */
public class DocumentFilter {

    private final int[] types;

    public DocumentFilter(int... types) {
        this.types = types;
    }

    public int[] getTypes() {
        return types;
    }
}
