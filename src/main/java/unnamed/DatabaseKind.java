package unnamed;

/** The database server a data-exchange source talks to. */
public enum DatabaseKind {
    MS_SQL_SERVER
}
