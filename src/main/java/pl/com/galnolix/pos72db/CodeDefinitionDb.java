/*
 * Reads and stores rows of CodeDefinition. The count and find methods select rows whose LastUpdate
 * is at or after a date, and find attaches each definition's elements with one extra query per
 * definition. Each public method ends with CodeDefinitionElementDb.commit, which commits the
 * connection only when its commit flag is true. The constructor reads a row's columns into the
 * entity, and save writes them back as either an UPDATE or an identity INSERT.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.List;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbEntity;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;

/**
 * A code definition (table CodeDefinition, key DefinitionId). Read for synchronisation, a
 * definition carries its elements as the list CodeDefinitionElement. A saved row keeps the
 * record's Creation and LastUpdate.
 */
public class CodeDefinitionDb extends DbEntity {

    private static final String TABLE = "CodeDefinition";
    private static final String[] KEY_COLUMNS = {"DefinitionId"};

    public CodeDefinitionDb(DataRecord row) {
        readInteger("DefinitionId", row);
        readString("Name", row);
        readInteger("IsActive", row);
        readDate("Creation", row, true);
        readDate("LastUpdate", row);
        initFields();
    }

    public int getId() {
        return getInteger("DefinitionId");
    }

    /**
     * Counts the same rows findSinceLastUpdate returns, reading the COUNT through the alias Ile.
     */
    public static int countSinceLastUpdate(DbConnection c, DateSource since, boolean commit) {
        int count = DbSessionFactory.findFirst(c, "SELECT COUNT(*) AS Ile FROM CodeDefinition WHERE LastUpdate >= ?",
                DbSessionFactory.params(since), null, false).getInt("Ile");
        CodeDefinitionElementDb.commit(c, commit);
        return count;
    }

    /** The definitions changed at or after the date, the oldest change first, with their elements. */
    public static ResultCursor findSinceLastUpdate(DbConnection c, DateSource since, boolean commit) {
        // Ordering by DefinitionId as well keeps the order stable when several definitions share a
        // LastUpdate.
        ResultCursor rows = DbSessionFactory.query(c, "SELECT * FROM CodeDefinition WHERE LastUpdate >= ?"
                + " ORDER BY LastUpdate, DefinitionId", DbSessionFactory.params(since), null, false);
        List<DataRecord> definitions = new ArrayList<>();
        while (rows.next()) {
            // The row is copied into a DataMap so that the element list can be attached to it.
            DataMap definition = new DataMap(rows.getRecord());
            DataList elements = new DataList(FieldType.STRUCT);
            ResultCursor elementRows = DbSessionFactory.query(c, "SELECT * FROM CodeDefinitionElement"
                    + " WHERE DefinitionId = ? ORDER BY ElementId", DbSessionFactory.params(definition.getInt("DefinitionId")),
                    null, false);
            while (elementRows.next()) {
                elements.add(elementRows.getRecord());
            }
            // The elements go in as a LIST-typed field named CodeDefinitionElement, ordered by
            // ElementId.
            definitions.add(definition.put("CodeDefinitionElement", elements, FieldType.LIST));
        }
        CodeDefinitionElementDb.commit(c, commit);
        // The cursor is built from the in-memory list, so all element queries have finished before
        // it is returned.
        return new ResultCursor(definitions);
    }

    /** With checkExisting a stored definition is updated; otherwise, or when absent, it is added under its id. */
    public void save(boolean checkExisting, DbConnection c, boolean commit) {
        // Without checkExisting no lookup runs and stored is false, so an INSERT is always issued.
        boolean stored = checkExisting && DbSessionFactory.findFirst(c, "SELECT DefinitionId FROM CodeDefinition"
                + " WHERE DefinitionId = ?", DbSessionFactory.params(getId()), null, false) != null;
        // The INSERT is wrapped in the identity prefix and suffix so that the record's
        // DefinitionId is stored as given instead of being generated.
        NamedQueryHelper.execute(c, stored ? buildUpdateSql(true, TABLE, KEY_COLUMNS, new String[0])
                : buildIdentityInsert(TABLE, KEY_COLUMNS, true) + buildInsertSql(TABLE, new String[0], KEY_COLUMNS)
                        + buildIdentitySuffix(TABLE, KEY_COLUMNS, true),
                buildValues(stored), "", false);
        markSaved();
        // The commit happens only after markSaved, and only when commit is true.
        CodeDefinitionElementDb.commit(c, commit);
    }
}
