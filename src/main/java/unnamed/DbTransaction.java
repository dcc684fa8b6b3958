package unnamed;

import java.sql.SQLException;

/** A connection as the libraries that take a "transaction" see it; DbConnection is one. */
public interface DbTransaction {

    void commit() throws SQLException;

    String getDescription();
}
