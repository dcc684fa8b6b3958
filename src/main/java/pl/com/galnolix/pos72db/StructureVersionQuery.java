/*
 * Holds the SQL that reads every row of the StructureVersion table.
 */
package pl.com.galnolix.pos72db;

public class StructureVersionQuery
{
    
    protected static String selectAllSql()
    {
      return 
          "SELECT * FROM StructureVersion";
    }
    
}
