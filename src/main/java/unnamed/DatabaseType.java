package unnamed;

/** The database server product behind a data source. */
public enum DatabaseType {
    MS_SQL_SERVER, POSTGRESQL
}
