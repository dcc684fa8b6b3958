package unnamed;

/** A '?' parameter as PosRepository names it. */
public class IndexedParam extends SqlParameter {

    public IndexedParam(int index, Object value) {
        super(index, value);
    }
}
