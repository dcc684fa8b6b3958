package unnamed;

import java.sql.SQLException;

/** A connection as PosRepository sees it; DbConnection is one. */
public interface DbOperator {

    void beginTransaction() throws OperatorException;

    void commit() throws SQLException, OperatorException;

    void rollback() throws SQLException, OperatorException;

    void close();

    String getDescription();
}
