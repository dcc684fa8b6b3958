package unnamed;

import java.sql.SQLException;

/** A connection as the libraries that take a "transaction" see it; DbConnection is one. */
public interface DbTransaction {

    void beginTransaction();

    void commit() throws SQLException;

    void rollback() throws SQLException;

    boolean inTransaction();

    void close();

    String getDescription();

    String getInfo();
}
