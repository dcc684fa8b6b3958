/*
 * Reads and stores rows of CodeDefinitionElement, keyed by the pair DefinitionId and ElementId.
 * findByDefinitionId loads a definition's elements into a map keyed by ElementId text. save
 * updates a stored element or inserts a new one, and delete removes one by its key pair. Each
 * method finishes through the shared commit helper, which CodeDefinitionDb also calls.
 */
package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.HashMap;

import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbEntity;
import unnamed.DbSessionFactory;
import unnamed.NamedQueryHelper;
import unnamed.PersistenceException;
import unnamed.ResultCursor;

/** An element of a code definition (table CodeDefinitionElement, key DefinitionId and ElementId). */
public class CodeDefinitionElementDb extends DbEntity {

    private static final String TABLE = "CodeDefinitionElement";
    /**
     * Both key columns are used as the WHERE of the UPDATE and are included in the INSERT.
     */
    private static final String[] KEY_COLUMNS = {"DefinitionId", "ElementId"};

    public CodeDefinitionElementDb(DataRecord row) {
        readInteger("DefinitionId", row, true);
        readInteger("ElementId", row);
        readString("Name", row, true);
        readInteger("Position", row, true);
        readInteger("Length", row, true);
        initFields();
    }

    public void setDefinitionId(int definitionId) {
        setValue("DefinitionId", definitionId);
    }

    public int getDefinitionId() {
        return getInteger("DefinitionId");
    }

    public int getElementId() {
        return getInteger("ElementId");
    }

    /** The elements of the definition, each under its ElementId as decimal text ("7"). */
    public static HashMap<String, Object> findByDefinitionId(DbConnection c, int definitionId, boolean commit) {
        // A HashMap does not keep the ORDER BY, so callers look elements up by key rather than
        // relying on iteration order.
        HashMap<String, Object> elements = new HashMap<>();
        ResultCursor rows = DbSessionFactory.query(c, "SELECT * FROM CodeDefinitionElement WHERE DefinitionId = ?"
                + " ORDER BY ElementId", DbSessionFactory.params(definitionId), null, false);
        while (rows.next()) {
            CodeDefinitionElementDb element = new CodeDefinitionElementDb(rows.getRecord());
            // Example: ElementId 7 is stored under the key "7".
            elements.put(Integer.toString(element.getElementId()), element);
        }
        commit(c, commit);
        return elements;
    }

    /** With checkExisting a stored element is updated; otherwise, or when absent, it is added. */
    public void save(boolean checkExisting, DbConnection c, boolean commit) {
        // The lookup matches both key columns; it runs only when checkExisting is set.
        boolean stored = checkExisting && DbSessionFactory.findFirst(c, "SELECT ElementId FROM CodeDefinitionElement"
                + " WHERE DefinitionId = ? AND ElementId = ?", DbSessionFactory.params(getDefinitionId(), getElementId()),
                null, false) != null;
        // Unlike CodeDefinitionDb.save, the INSERT is not wrapped in identity statements.
        NamedQueryHelper.execute(c, stored ? buildUpdateSql(true, TABLE, KEY_COLUMNS, new String[0])
                : buildInsertSql(TABLE, new String[0], KEY_COLUMNS), buildValues(stored), "", false);
        markSaved();
        commit(c, commit);
    }

    /**
     * Deleting a key pair that has no row is not reported.
     */
    public static void delete(DbConnection c, int definitionId, int elementId, boolean commit) {
        DbSessionFactory.executeUpdate(c, "DELETE FROM CodeDefinitionElement WHERE DefinitionId = ? AND ElementId = ?",
                DbSessionFactory.params(definitionId, elementId), "", false);
        commit(c, commit);
    }

    /**
     * Commits only when the flag is true, rethrowing SQLException as PersistenceException. It is
     * package-private so CodeDefinitionDb can use it.
     */
    static void commit(DbConnection c, boolean commit) {
        if (commit) {
            try {
                c.commit();
            } catch (SQLException e) {
                throw new PersistenceException(e.getMessage(), e);
            }
        }
    }
}
