package unnamed;

/** A ':name' query parameter; the name is matched without regard to case. */
public class QueryArgument extends SqlParameter {

    public QueryArgument(String name, Object value) {
        super(-1, name, value);
    }
}
