package unnamed;

/** A ':name' query parameter; the name is matched without regard to case. */
public class QueryArgument extends QueryParam {

    public QueryArgument(String name, Object value) {
        super(name, value);
    }
}
