package unnamed;

/** DataMap as PosRepository names it. */
public class MutableDataRecord extends DataMap {
}
