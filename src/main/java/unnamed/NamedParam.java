package unnamed;

/** A ':name' parameter as PosRepository names it. */
public class NamedParam extends QueryArgument {

    public NamedParam(String name, Object value) {
        super(name, value);
    }
}
