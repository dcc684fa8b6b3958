package unnamed;

/** A query parameter as the back-office DAOs build it: by index for '?' SQL, by name for ':name' SQL. */
public class QueryParam extends SqlParameter {

    public QueryParam(int index, Object value) {
        super(index, value);
    }

    public QueryParam(String name, Object value) {
        super(-1, name, value);
    }
}
