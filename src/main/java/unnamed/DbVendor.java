package unnamed;

/** The database server product. */
public enum DbVendor {
    MS_SQL_SERVER
}
