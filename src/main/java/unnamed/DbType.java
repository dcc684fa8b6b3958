package unnamed;

/** The database server product, as some libraries name it. */
public enum DbType {
    MS_SQL_SERVER
}
