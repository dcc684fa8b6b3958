/*
 * Reads and writes configuration parameters kept as rows keyed by group, name and ordinal. A long
 * value is split across consecutive ordinals of at most 255 characters and rebuilt on read by
 * joining the value of each row in ordinal order. Writers first delete a parameter's rows and then
 * insert the chunks, sometimes inside a transaction opened through the private begin, commit and
 * rollback helpers. Document descriptions use a header row holding the line count and a flag, plus
 * one row per line under a numbered name. Other methods copy Config, PosGroup and Pos rows between
 * two connections, and many take a flag that closes the connection when they finish.
 */
package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.InvoiceTypeFlag;
import unnamed.ObrotFlag;
import unnamed.ReceiptRefundFlag;
import unnamed.DbOperationException;
import unnamed.DbConnection;
import unnamed.SqlParameter;
import unnamed.CommitException;
import unnamed.DbConnectException;
import unnamed.DbSessionFactory;
import unnamed.NamedQueryHelper;
import unnamed.TextUtils;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.ResultCursor;
import unnamed.DataAccessException;
import unnamed.DataRecord;
import unnamed.FieldType;
import unnamed.RecordList;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbQueryException;
import unnamed.DocumentTransfer;

/**
 * Has only static members and no instance state, so each call works solely on the connections
 * passed in.
 */
public class PosConfigDb {

    /**
     * Selects rows changed after the single bound date and skips groups whose first three
     * characters are underscores; deleteConfigListNegated applies the same exclusion, so those
     * groups are not touched by either sync direction.
     */
    private static String configSinceQuery = "SELECT * " +
            "FROM Config " +
            "WHERE LastUpdate > ? AND SUBSTRING(ParamGroup,1,3)!='___' ";

    private static String posConfigParamQuery = "SELECT * FROM PosConfigParam pcp " +
            "WHERE pcp.LastUpdate > :lastUpdate " +
            "AND pcp.PosGroupId = :posGroupId " +
            "ORDER BY pcp.ParamGroup, pcp.ParamName";


    /**
     * Unordered select of the whole Config table; buildSelectAllConfigSql appends an ORDER BY to
     * it, while selectAllConfig uses it as it stands.
     */
    private static String allConfigQuery = "" +
            "SELECT * FROM Config ";

    /**
     * Maps a legacy parameter name to the current parameter name; returns an empty string when the name is unknown.
     */
    public static String translateParamName(String oldName)
    {
        // Matching ignores case, so "zakupykwotybrutto" maps the same as "ZakupyKwotyBrutto"; a
        // caller can test the length of the result to detect an unknown name.
        String newName = "";
        if (oldName.equalsIgnoreCase("ZakupyVatDetalicznyOdWartosci")) {
            newName = ConfigParamName.vatInRetailPriceCalculatedType.toString();
        } else if (oldName.equalsIgnoreCase("ZakupyVatDetalicznyOdBrutto")) {
            newName = ConfigParamName.vatInRetailPriceCalculatedFrom.toString();
        } else if (oldName.equalsIgnoreCase("CenaDetNaZwIRozbZDostawy")) {
            newName = ConfigParamName.retailPriceInItemOnReturnAndDiscrepancy.toString();
        } else if (oldName.equalsIgnoreCase("ZakupyAktualizacjaCenSprzedazy")) {
            newName = ConfigParamName.updateOfRetailPriceByDeliveries.toString();
        } else if (oldName.equalsIgnoreCase("ZakupyAktualizacjaCenZakupu")) {
            newName = ConfigParamName.updateOfPurchasePriceByDeliveries.toString();
        } else if (oldName.equalsIgnoreCase("ZakupyKwotyBrutto")) {
            newName = ConfigParamName.typeOfEnteredPurchaseAmount.toString();
        } else if (oldName.equalsIgnoreCase("KorDostAnalizaJuzWpisanych")) {
            newName = ConfigParamName.analyzeExistsDocumentsOnDiscrepancyAndReturn.toString();
        } else if (oldName.equalsIgnoreCase("SprzedazPodatekOdBrutto")) {
            newName = ConfigParamName.vatOnDocumentSaleCalculatedFrom.toString();
        } else if (oldName.equalsIgnoreCase("SupportProductSerialNumbers")) {
            newName = ConfigParamName.supportProductSerialNumbers.toString();
        } else if (oldName.equalsIgnoreCase("DostawyWDrodze")) {
            newName = ConfigParamName.deliveryInTransit.toString();
        } else if (oldName.equalsIgnoreCase("WyszukiwaniePoNrPartiiDrukFisk")) {
            newName = ConfigParamName.findProductByLotNumberOnTheReceipt.toString();
        } else if (oldName.equalsIgnoreCase("WyszukiwaniePoNrPartiiPozostDokRozch")) {
            newName = ConfigParamName.findProductByLotNumberOnTheOtherDocuments.toString();
        } else if (oldName.equalsIgnoreCase("CentralaDlaMinimarketa")) {
            newName = ConfigParamName.headOfficeMiniMarket.toString();
        } else if (oldName.equalsIgnoreCase("ZakupyEdycjaIloscWZgrzewceNaPozycji")) {
            newName = ConfigParamName.editableMultiplierOnItem.toString();
        }
        return newName;
    }

    /**
     * Ordering by group, then name, then ordinal keeps each parameter's chunks together and in
     * write order, which is what a reader joining chunks relies on.
     */
    private static String buildSelectAllConfigSql()
    {
    	return allConfigQuery + " ORDER BY ParamGroup,ParamName,Ordinal ";
    }

    /**
     * The table name is concatenated into the text, so it must be a valid table identifier; the
     * two placeholders are group and then name, bound at positions 1 and 2. Ordering by ordinal
     * puts chunk 0 first.
     */
    private static String buildSelectParamSql(String tableName)
    {
    	return "SELECT * FROM " + tableName + " WHERE ParamGroup = ?  AND ParamName=? order by ordinal";
    }

    /**
     * Generates one named placeholder per group, comma-separated; for count 3 the list reads
     * (:dParGroup0,:dParGroup1,:dParGroup2). readParamValues binds the names with the same
     * indices, so the count passed here must equal the number of groups bound. A count of 0 leaves
     * the list empty.
     */
    private static String buildSelectGroupsSql(String tableName, int count)
    {
    	String query = "select ParamGroup, ParamName, ParamValue, Ordinal from " +
    			tableName + " where ParamGroup in (";
    	for(int i=0; i<count; i++) {
    		if(i > 0)
    			query += ",";
    		query += ":dParGroup"+i;
    	}
    	query +=") Order by ParamGroup, ParamName, Ordinal";
    	return query;
    }

    private static String buildSelectGroupSql(String tableName)
    {
    	return "SELECT * FROM " + tableName + " WHERE ParamGroup= ?  ORDER BY ParamGroup,ParamName,Ordinal";
    }

    private static String buildInsertParamSql(String tableName)
    {
    	// LastUpdate comes from the server's getDate() instead of a bound value, so each insert
    	// binds only group, name, ordinal and value at positions 1 to 4.
    	String query = "INSERT INTO " + tableName + "(ParamGroup, ParamName, Ordinal, ParamValue, LastUpdate) " +
    			"VALUES(?,?,?,?,getDate())";
    	return query;
    }

    private static String buildDeleteParamSql(String tableName)
    {
    	// Matching on group and name alone removes every ordinal of the parameter, so a rewrite
    	// leaves no stale trailing chunks from a longer earlier value.
    	String query = "DELETE FROM " + tableName + " WHERE ParamGroup= ? AND ParamName= ? ";
    	return query;
    }

    private static String buildDeleteParamLikeSql(String tableName)
    {
    	// The name placeholder is a LIKE pattern; deleteParamsLike adds the % wildcard before
    	// binding it.
    	String query = "DELETE FROM " + tableName + " WHERE ParamGroup= ? AND ParamName like ? ";
    	return query;
    }

    public static ResultCursor queryParamGroup(DbConnection db, String table, String group) throws DbOperationException {

    	// Returns an open cursor over every row of one group, ordered by name and ordinal. True is
    	// passed as the close flag, and closing the cursor is left to the caller.
    	return DbSessionFactory.query(db,
    			buildSelectGroupSql(table),
    			DbSessionFactory.params(group),
    			new ParamRowMapper(), true);
	}

    public static String readParamText(DbConnection db, String table, String group, String name, boolean closeDb) throws DbOperationException
    {
    	// Joins the value of every chunk row in ordinal order. A 300-character parameter comes
    	// back from row 0 (255 characters) and row 1 (45 characters) as one string. A missing
    	// parameter yields an empty string, the same result as a parameter stored as one empty
    	// row.
    	ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
    	params.add(DbSessionFactory.param(1, group));
    	params.add(DbSessionFactory.param(2, name));
    	ResultCursor cursor = DbSessionFactory.query(db, buildSelectParamSql(table), params, new ParamRowMapper(), closeDb);
    	StringBuilder value = new StringBuilder("");
    	while(cursor.next())
    	{
    		DataRecord rec = cursor.getRecord();
    		value.append(rec.getString("value"));
    	}
    	// The cursor is closed here, so callers receive only the joined string.
    	cursor.close();
    	return value.toString();
    }
    
    public static String readParamTextOrNull(DbConnection db, String table, String group, String name, boolean closeDb) throws DbOperationException
    {
    	// Behaves like readParamText, except that when no rows are found it returns null. This
    	// lets callers tell an absent parameter from one stored as an empty string.
    	ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
    	params.add(DbSessionFactory.param(1, group));
    	params.add(DbSessionFactory.param(2, name));
    	ResultCursor cursor = DbSessionFactory.query(db, buildSelectParamSql(table), params, new ParamRowMapper(), closeDb);
    	StringBuilder value = null;
    	while(cursor.next())
    	{
    		// The builder is created on the first row only, so it stays null exactly when the
    		// query returns nothing.
    		if(value == null) {
    			value = new StringBuilder("");
    		}
    		DataRecord rec = cursor.getRecord();
    		value.append(rec.getString("value"));
    	}
    	cursor.close();
    	if(value == null) {
    		return null;
    	} else {
    		return value.toString();
    	}
    }

	public static ResultCursor readParamValues(DbConnection dbConn,
			String paramTabName, String[] groups, boolean closeConnection) throws Exception {
		// Reads several groups in one query and returns the open cursor, ordered by group, name
		// and ordinal. The caller must join the consecutive chunk rows of each name itself. Any
		// Throwable, including an Error, is wrapped in a plain Exception that carries the
		// connection name.
		try {
			String sql = buildSelectGroupsSql(paramTabName, groups.length);
			ArrayList params = NamedQueryHelper.newParams();
			// Placeholder i receives groups[i], matching the names buildSelectGroupsSql generated
			// for the same length.
			for(int i=0; i<groups.length; i++)
				params.add(NamedQueryHelper.param("dParGroup"+i, groups[i]));
	    	return NamedQueryHelper.query(dbConn, sql, params, new ParamRowMapper(), closeConnection);

		} catch (Throwable e) {
			throw new Exception("[PosPremium:TDbLibPosConfig:configValuesRead]"+dbConn.getName()+" Wystąpił błąd przy odczycie wartości parametrów ", e);
		}
	}

    public static void writeParamChunks(DbConnection dbConnection, String tableName, String groupName, String paramName, String stringValue) throws DbOperationException
    {
        // Replaces a parameter without a transaction of its own: the delete and each insert run
        // one after another, and the connection is not closed here. liczbaElementow is the ordinal
        // of the next chunk, starting at 0. An empty value deletes the old rows and inserts none,
        // so afterwards readParamTextOrNull returns null.
        int liczbaElementow = 0;
        deleteParam(dbConnection, tableName, groupName, paramName, false);
        String elementValue;
        // values are stored in consecutive rows of at most 255 characters
        while (stringValue.length() > 0) {
            // A 600-character value is written as chunks of 255, 255 and 90 characters at ordinals
            // 0, 1 and 2. Each pass shortens stringValue until it is empty, which ends the loop.
            if (stringValue.length() > 255) {
                elementValue = stringValue.substring(0, 255);
                stringValue = stringValue.substring(255);
            } else {
                elementValue = stringValue.substring(0);
                stringValue = "";
            }
            ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
            params.add(DbSessionFactory.param(1, groupName));
            params.add(DbSessionFactory.param(2, paramName));
            params.add(DbSessionFactory.param(3, liczbaElementow));
            params.add(DbSessionFactory.param(4, elementValue));
            // False keeps the connection open for the next insert.
            DbSessionFactory.execute(dbConnection, buildInsertParamSql(tableName), params, "", false);
            liczbaElementow++;
        }
    }

    public static void appendParamChunks(DbConnection dbConnection, String tableName, String groupName, String paramName, String stringValue) throws DbOperationException
    {
        // Uses the same chunking as writeParamChunks but deletes nothing first, and ordinals start
        // again at 0. Callers such as saveDocumentParams remove the old rows themselves before
        // calling it.
        int liczbaElementow = 0;
        String elementValue;
        while (stringValue.length() > 0) {
            if (stringValue.length() > 255) {
                elementValue = stringValue.substring(0, 255);
                stringValue = stringValue.substring(255);
            } else {
                elementValue = stringValue.substring(0);
                stringValue = "";
            }
            ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
            params.add(DbSessionFactory.param(1, groupName));
            params.add(DbSessionFactory.param(2, paramName));
            params.add(DbSessionFactory.param(3, liczbaElementow));
            params.add(DbSessionFactory.param(4, elementValue));
            DbSessionFactory.execute(dbConnection, buildInsertParamSql(tableName), params, "", false);
            liczbaElementow++;
        }
    }

    public static DateSource readServerDate(DbConnection dbConnection, boolean close) throws DbOperationException
    {
        // Asks the database server for its current time, so the timestamp comes from the server
        // clock. The query itself runs with its close flag false. The connection is closed in
        // finally, after the date is read, and only when close is true.
        try {
			ArrayList params = NamedQueryHelper.newParams();
			DataRecord rec = NamedQueryHelper.queryFirst(dbConnection,
			        "select getDate() as Date",
			        params,
			        new DateRowMapper(),
			        "", false);
            return (DateUtils.toDateSource(rec.getDate("Date")));
        } finally {
	        if(close && dbConnection != null) {
	        	dbConnection.close();
	        }
        }
    }

    public static void saveParamValue(DbConnection dbConnection, String tableName, String groupName, String paramName, String params, boolean closeDb) throws DbOperationException
    {
        // Replaces a parameter inside one transaction: delete the old rows, insert chunks at
        // ordinals 0 to n-1, then commit. A failure in any step, including begin or commit,
        // triggers a rollback and is rethrown as DbOperationException, so the delete is undone
        // together with the inserts. Unlike writeParamChunks, an empty value still produces a
        // single empty row at ordinal 0.
        try {
            beginTransaction(dbConnection);
            deleteParam(dbConnection, tableName, groupName, paramName, false);
            final String strInsert = buildInsertParamSql(tableName);
            String[] strTab = new String[1];
            // Values of up to 255 characters skip splitting. Longer ones are passed to
            // TextUtils.splitByLength with 255, and each returned piece becomes one row at its
            // array index.
            if (params.length() > 255) {
	            strTab = TextUtils.splitByLength(params, 255);
            } else {
                strTab[0] = params;
            }
            // One parameter list is reused for every row and cleared after each execute, so
            // positions 1 to 4 are bound afresh for each chunk.
            ArrayList<SqlParameter> sqlPrm = new ArrayList<SqlParameter>(4);

            for (int i = 0; i < strTab.length; i++) {
                sqlPrm.add(DbSessionFactory.param(1, groupName));
                sqlPrm.add(DbSessionFactory.param(2, paramName));
                sqlPrm.add(DbSessionFactory.param(3, i));
                sqlPrm.add(DbSessionFactory.param(4, strTab[i]));

                DbSessionFactory.execute(dbConnection, strInsert, sqlPrm, "", false);
                sqlPrm.clear();
            }
            commitTransaction(dbConnection);
        } catch (CommitException ex) {
            rollbackTransaction(dbConnection);
            throw new DbOperationException("Zapis parametru do tabeli konfiguracji", ex);
        } catch (DbOperationException dbop) {
            rollbackTransaction(dbConnection);
            throw new DbOperationException("Zapis parametru do tabeli konfiguracji", dbop);
        } finally {
            // Runs after commit or after the rollback and rethrow, so the close happens on both
            // the success and the failure path.
            if (closeDb) {
                dbConnection.close();
            }
        }
    }

    public static void saveParamValueBatched(DbConnection dbConnection, String tableName, String groupName, String paramName, String params, boolean closeDb) throws DbOperationException
    {
        // Writes the same rows as saveParamValue, but sends every chunk insert in a single batch.
        // Each chunk gets its own four-parameter list because the batch holds them all at once,
        // whereas saveParamValue can reuse one list.
        try {
            beginTransaction(dbConnection);
            deleteParam(dbConnection, tableName, groupName, paramName, false);
            final String strInsert = buildInsertParamSql(tableName);
            String[] strTab = new String[1];
            if (params.length() > 255) {
                strTab = TextUtils.splitByLength(params, 255);
            } else {
                strTab[0] = params;
            }
            ArrayList<SqlParameter> sqlPrm = null;
            // Entry i holds the binding for chunk i, and its ordinal is also i.
            ArrayList[] listaSqlPrm = new ArrayList[strTab.length];
            for (int i = 0; i < strTab.length; i++) {
                sqlPrm = new ArrayList<SqlParameter>(4);
                sqlPrm.add(DbSessionFactory.param(1, groupName));
                sqlPrm.add(DbSessionFactory.param(2, paramName));
                sqlPrm.add(DbSessionFactory.param(3, i));
                sqlPrm.add(DbSessionFactory.param(4, strTab[i]));
                listaSqlPrm[i] = sqlPrm;
            }
            DbSessionFactory.executeBatch(dbConnection, strInsert, listaSqlPrm, false);
            commitTransaction(dbConnection);
        } catch (CommitException ex) {
            rollbackTransaction(dbConnection);
            throw new DbOperationException("Zapis parametru do tabeli konfiguracji", ex);
        } catch (DbOperationException dbop) {
            rollbackTransaction(dbConnection);
            throw new DbOperationException("Zapis parametru do tabeli konfiguracji", dbop);
        } finally {
            if (closeDb) {
                dbConnection.close();
            }
        }
    }

    public static void deleteParam(DbConnection dbConnection, String tableName, String groupName, String paramName, boolean closeDb) throws DbOperationException 
    {
    	// Opens no transaction of its own; callers that need the delete undone on failure open one
    	// first, as saveParamValue does.
    	ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
    	params.add(DbSessionFactory.param(1, groupName));
    	params.add(DbSessionFactory.param(2, paramName));
        DbSessionFactory.execute(dbConnection, buildDeleteParamSql(tableName),
        		params, "", closeDb);
    }

    /**
     * Removes the header row and all numbered line rows: the name itself, or the name followed by
     * a digit, so that the rows of a longer name with this prefix (RECEIPTREFUND for RECEIPT)
     * stay. INTERNAL_DELIVERY_CORRECTION rows are also excluded explicitly.
     */
    public static void deleteDocDescriptionParams(DbConnection dbConnection, String paramName, boolean closeDb) throws DbOperationException
    {
        // Example: for RECEIPT the third placeholder is 8. RECEIPT matches by equality and
        // RECEIPT12 by its eighth character '1', while RECEIPTREFUND fails both tests because its
        // eighth character is 'R'.
        String sql = "delete from Config where ParamGroup = '_docDescription' and ParamName like ?"
                + " and (ParamName = ? or SUBSTRING(ParamName, ?, 1) between '0' and '9')";
        if (paramName.equalsIgnoreCase("INTERNAL_DELIVERY")) {
            sql += " and ParamName not like 'INTERNAL_DELIVERY_CORRECTION%'";
        }
        ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
        // Position 1 is the prefix pattern, position 2 the exact name, and position 3 the
        // character index just past the name.
        params.add(DbSessionFactory.param(1, paramName + "%"));
        params.add(DbSessionFactory.param(2, paramName));
        params.add(DbSessionFactory.param(3, paramName.length() + 1));
        DbSessionFactory.execute(dbConnection, sql, params, "", closeDb);
    }

    public static void deleteBankAccountParams(DbConnection dbConnection, String kontoGroup, boolean closeDb) 
    	throws DbOperationException
    {
        // In LIKE the underscore matches any one character, so the pattern requires at least one
        // character after kontobankowe. Only rows of the given group are removed.
        String sql = "DELETE FROM Config WHERE ParamGroup = ? AND ParamName LIKE 'kontobankowe_%'";
        ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
        params.add(DbSessionFactory.param(1, kontoGroup));
        DbSessionFactory.execute(dbConnection, sql, params, "", closeDb);
    }

    public static void deleteParamsLike(DbConnection dbConn, String tableName,
    		String groupName, String paramName) 
    	throws DbOperationException
    {
        // Appending % turns the name into a prefix match: "abc" deletes abc, abc0 and abcdef
        // within the group. Unlike the other delete methods, this one always passes true as the
        // close flag, so the connection is closed after the statement.
        paramName = paramName + "%";
    	ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
    	params.add(DbSessionFactory.param(1, groupName));
    	params.add(DbSessionFactory.param(2, paramName));
    	try {
    		DbSessionFactory.execute(dbConn, buildDeleteParamLikeSql(tableName),
    				params, "", true);
    	} catch (DbOperationException e) {
    		throw new DbOperationException(e.getMessage(), e);
    	}
    }

    public static void saveDocumentDescription(DbConnection dbConn, String paramName, DataRecord docParams, boolean closeDb) 
    	throws DbOperationException
    {
        // Turns the raw lines in DescriptionsTab into the list that saveDocumentParams stores, in
        // its own transaction (the true argument), closing the connection according to closeDb. A
        // missing DescriptionsTab or DocumentType field is rethrown as DbOperationException.
        // CommentObligatory is optional and defaults to false.
        boolean commentObligatory = false;
    	try {
	        if(docParams.hasField("CommentObligatory"))
	            commentObligatory = docParams.getBoolean("CommentObligatory");
	        RecordList recList = docParams.getList("DescriptionsTab");
	        int docType = docParams.getInt("DocumentType");
	        List<String> l = new ArrayList<String>();
	        for(int i = 0; i < recList.size(); i++) {
	            String s = (String) recList.get(i);
	            // A null line is treated as empty. It is then dropped when the type is tagged and
	            // stored as an empty line otherwise.
	            if (s == null)
	            	s = "";
	            // Only the call whose number equals docType can accept the line, and the && chain
	            // stops at the first acceptance, so a line is added at most once. A line not
	            // accepted there is kept trimmed unless
	            // DocumentDescriptionTags.isTaggedDocType(docType) holds, in which case it is
	            // dropped.
	            if (!addDescriptionLine(l, s, docType, 1) &&
	                !addDescriptionLine(l, s, docType, 2) &&
	                !addDescriptionLine(l, s, docType, 18) &&
	                !addDescriptionLine(l, s, docType, 19) &&
	                !addDescriptionLine(l, s, docType, 20) &&
	                !addDescriptionLine(l, s, docType, 21) &&
	                !addDescriptionLine(l, s, docType, 22) &&
	                !addDescriptionLine(l, s, docType, 23) &&
	                !addDescriptionLine(l, s, docType, 24))
	            {                        
	            	if(!DocumentDescriptionTags.isTaggedDocType(docType)) {
		                s = s.trim();
		                l.add(s);
	            	} 
	            }
	        }
	        saveDocumentParams(dbConn, paramName, commentObligatory, l.toArray(new String[]{}), true, closeDb);

    	}catch(DataAccessException e) {
    		throw new DbOperationException("Zapis opisu dokumentu do bazy brak wymaganego pola  ",e);
    	}catch(DbOperationException e){
    		throw new DbOperationException("Nie mozna zapisac parametru dokumentu  ",e);
    	}
    }

    private static boolean addDescriptionLine(List<String> l, String s, int docType, int checkDocType) {
        // Acts only when docType equals checkDocType and the trimmed line is not empty, and
        // returns whether the line was added. The tag is the text before the first colon or the
        // first space, whichever comes first. For "Nip: 123" the colon at index 3 precedes the
        // space at 4, so the tag is "nip" and the description is "123". A line whose tag is this
        // type's tag adds only the description. A line with an unknown tag adds the whole line. A
        // line with a known tag of another type is rejected.
        boolean result = false;
        if (docType == checkDocType)
        {
            s = s.trim();
            if (s.length() > 0)
            {
                int pos = s.indexOf(':');
                int pos2 = s.indexOf(' ');
                if ((pos == -1) && (pos2 > 0))
                    pos = pos2;
                else if ((pos2 > 0) && (pos2 < pos))
                    pos = pos2;
                // Reaching -1 here means there is no colon and no space after the first character.
                // The tag then becomes empty and the whole line becomes the description.
                if (pos == -1) pos = 0;

                String tag = s.substring(0,pos).trim().toLowerCase();
                String description = s.substring(pos).trim();
                // After a colon separator the description still begins with ':', which is stripped
                // along with any following blanks.
                if (description.startsWith(":"))
                    description = description.substring(1).trim();

                String nStr = DocumentDescriptionTags.tagFor(checkDocType);
                if (tag.equals(nStr)) {
                    l.add(description);
                    result = true;
                } else if	(!DocumentDescriptionTags.isKnownTag(tag)) {
                    l.add(s);
                    result = true;
                }
            }
        }
        return result;
    }

    public static void saveDocumentParams(DbConnection dbConn, String paramName, boolean commentObligatory, String[] l, boolean transakcja, boolean closeDb) 
    	throws DbOperationException
    {
    	try {
	        // Writes a header row under paramName holding the line count plus ";1" or ";0" for the
	        // comment flag; for example, "3;1" means three lines with an obligatory comment. Each
	        // line i is then written under paramName followed by i. Every value is chunked by
	        // appendParamChunks after deleteDocDescriptionParams has cleared the old rows. With
	        // transakcja false the caller owns the transaction, and no rollback is issued here.
	        if(transakcja) beginTransaction(dbConn);
	        String commentObligatorystr = ";0";
	        if(commentObligatory)
	            commentObligatorystr = ";1";
	        deleteDocDescriptionParams(dbConn, paramName.toString(), false);
	        appendParamChunks(dbConn, "Config", ConfigGroups.DOC_DESCRIPTION_GROUP, paramName.toString(), l.length+commentObligatorystr);
	        for(int i=0; i<l.length;i++){
	            appendParamChunks(dbConn, "Config", ConfigGroups.DOC_DESCRIPTION_GROUP, (paramName.toString()+ i), l[i]);
	        }
	        if(transakcja) commitTransaction(dbConn);
    	
    	}catch(CommitException e){
    		throw new DbOperationException("Blad przy zapisie parametrow dokumentu",e);
    	}catch(DbOperationException e){
    		if(transakcja) rollbackTransaction(dbConn);
    		throw new DbOperationException("Blad przy zapisie parametrow dokumentu",e);
    	}finally{
       		// Runs on every path, so with closeDb true the connection is closed whether the save
       		// succeeded or not.
       		if(closeDb) dbConn.close();
    	}

    }

    public static DataRecord readDocumentParams(DbConnection dbConn, String paramName, boolean closeDb)
    {
        try {
            DataMap dr = new DataMap();
            // Reverses saveDocumentParams. The header "3;1" yields CommentObligatory true and a
            // Texts list holding the joined values of paramName0, paramName1 and paramName2. A
            // header without ';' is taken whole as the count and leaves the flag false.
            String l = readParamText(dbConn, "config", ConfigGroups.DOC_DESCRIPTION_GROUP, paramName.toString(), false);
            boolean commentObligatory = false;
            if (l.contains(";")) {
                String[] tab = l.split("[;]");
                l = tab[0];
                // A flag part other than 0 or 1 leaves CommentObligatory false.
                if (tab[1].equalsIgnoreCase("0")) {
                    commentObligatory = false;
                } else if (tab[1].equalsIgnoreCase("1")) {
                    commentObligatory = true;
                }
            }
            dr.put("CommentObligatory", Boolean.valueOf(commentObligatory));
            DataList texts = new DataList(FieldType.STRING);
            // An empty or missing header adds no Texts field at all, whereas the error path below
            // does add an empty list.
            if (l.length() > 0) {

                // A header that is not a number throws NumberFormatException, which this method
                // does not catch.
                int napisy = new Integer(l).intValue();
                for (int i = 0; i < napisy; i++) {
                    texts.add(readParamText(dbConn, "config", ConfigGroups.DOC_DESCRIPTION_GROUP, (paramName.toString() + i), false));
                }

                dr.put("Texts", texts);
            }
            return dr;
        } catch (DbOperationException e) {
            // Any database failure yields a record describing no lines with no obligatory comment,
            // instead of an exception.
            DataMap rec = new DataMap();
            rec.put("CommentObligatory", Boolean.valueOf(false));
            rec.put("Texts", new DataList(FieldType.STRING));
            return rec;
        } finally {
            if (closeDb) {
                dbConn.close();
            }
        }
	}

	public static ResultCursor selectConfigChangedSince(DbConnection db,
			DateSource since,boolean zamknij)
			throws DbOperationException {
		// Returns an open cursor over rows changed after since, built with ConfigRowMapper. The
		// query's own close flag is false, and the connection is closed in finally when zamknij is
		// true.
		try {
			return DbSessionFactory.query(db,
					configSinceQuery,
					DbSessionFactory.params(since),
					new ConfigRowMapper(), false);
		} catch(DbOperationException e) {
			throw new DbOperationException(e.getMessage(), e);
		}finally{
			if(zamknij) db.close();
		}
	}

	public static void deleteConfigList(DataRecord[] listConfig,
			DbConnection db, boolean zamknac)
			throws DbOperationException {
		try{
			// Deletes exactly the listed rows in one statement by OR-ing one (group, name,
			// ordinal) condition per record. Record i binds positions 3i+1 to 3i+3, so the second
			// record uses 4, 5 and 6.
			String sql = "DELETE FROM Config WHERE ";
			ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
			for(int i = 0; i < listConfig.length; i++) {
				if(i > 0) sql = sql + " OR ";
				sql = sql + " (ParamGroup = ?  AND ParamName = ? AND Ordinal = ?) ";
				params.add(DbSessionFactory.param(i*3+1,listConfig[i].getString("ParamGroup")));
				params.add(DbSessionFactory.param(i*3+2,listConfig[i].getString("ParamName")));
				params.add(DbSessionFactory.param(i*3+3,listConfig[i].getInt("Ordinal")));
			}
			// With no records the WHERE clause would be empty, so nothing is executed; the
			// connection is still closed when zamknac is true.
			if(listConfig.length > 0) {
				DbSessionFactory.execute(db, sql, params, "", false);
			}
		}catch(DataAccessException e){
			throw new DbOperationException("Błąd w metodzie deleteConfigList  "+e.getMessage(),e);
		}catch(DbOperationException e){
			throw new DbOperationException("Błąd w metodzie deleteConfigList  "+e.getMessage(),e);
		}finally{
			if(zamknac) db.close();
		}
	}

	// deletes every non-system entry except the given ones
	public static void deleteConfigListNegated(DataRecord[] listConfig,
			DbConnection db, boolean zamknac)
			throws DbOperationException {
		try{
			// Each record adds an AND condition that holds for every row differing from it in
			// group, name or ordinal. With an empty array, every row outside the triple-underscore
			// groups is deleted. Positions follow the same 3i+1 to 3i+3 scheme as
			// deleteConfigList.
			String sql = "DELETE FROM Config WHERE SUBSTRING(ParamGroup,1,3)!='___' ";
			ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
			for(int i = 0; i < listConfig.length; i++) {
				sql = sql + " AND ";
				sql = sql + " (ParamGroup != ?  OR ParamName != ? OR Ordinal != ?) ";
				params.add(DbSessionFactory.param(i*3+1,listConfig[i].getString("ParamGroup")));
				params.add(DbSessionFactory.param(i*3+2,listConfig[i].getString("ParamName")));
				params.add(DbSessionFactory.param(i*3+3,listConfig[i].getInt("Ordinal")));
			}
			DbSessionFactory.execute(db, sql, params, "", false);
		}catch(DataAccessException e){
			throw new DbOperationException("Błąd w metodzie deleteConfigList  "+e.getMessage(),e);
		}catch(DbOperationException e){
			throw new DbOperationException("Błąd w metodzie deleteConfigList  "+e.getMessage(),e);
		}finally{
			if(zamknac) db.close();
		}
	}

	public static void insertConfigList(DataRecord[] listConfig,
			DbConnection db, boolean zamknac)
			throws DbOperationException {
		// Concatenates one INSERT per record, separated by semicolons, into a single statement
		// text, with five positions per record (5i+1 to 5i+5); record 1 uses 6 to 10. LastUpdate
		// is bound from the record rather than set by the server, so copied rows keep their source
		// timestamps. An empty array passes empty text to execute.
		try{
			ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
			String sql = "";
			for(int i = 0; i < listConfig.length; i++) {
				sql = sql + "INSERT INTO Config(" +
						"ParamGroup,ParamName,Ordinal,"+
						"ParamValue,LastUpdate)  VALUES (?,?,?,?,?);";
				params.add(DbSessionFactory.param(i*5+1,listConfig[i].getString("ParamGroup")));
				params.add(DbSessionFactory.param(i*5+2,listConfig[i].getString("ParamName")));
				params.add(DbSessionFactory.param(i*5+3,listConfig[i].getInt("Ordinal")));
				params.add(DbSessionFactory.param(i*5+4,listConfig[i].getString("ParamValue")));
				params.add(DbSessionFactory.param(i*5+5,listConfig[i].getDate("LastUpdate")));
			}
			DbSessionFactory.execute(db, sql, params, "", zamknac);
		}catch(DataAccessException e){
			throw new DbOperationException("Błąd w metodzie deleteConfigList  "+e.getMessage(),e);
		}catch(DbOperationException e){
			throw new DbOperationException("Błąd w metodzie deleteConfigList  "+e.getMessage(),e);
		}
	}

	public static void copyConfigsFromRemote(DbConnection dbRemote,DbConnection db, boolean closeRemote, boolean zamknac) throws DbOperationException
    {
        // Incremental sync. Reads the local mark for Config through DbTableCopier.readLastUpdate
        // and fetches remote rows changed after it. Within one local transaction it deletes the
        // matching local rows and inserts the remote ones, so both changed and new rows end up as
        // they are on the remote. Rows deleted on the remote are never fetched and stay locally.
        try {
            try {
                beginTransaction(db);
                ArrayList<DataRecord> listConfig = new ArrayList<DataRecord>();
                DateSource dsource = DbTableCopier.readLastUpdate(db, "Config", false);
                // Buffering every row first means the remote cursor is finished and closed before
                // the local delete and insert run.
                ResultCursor cursor = selectConfigChangedSince(dbRemote, dsource, closeRemote);
                while (cursor.next()) {
                    listConfig.add(cursor.getRecord());
                }
                cursor.close();
                Object[] oarr = listConfig.toArray();
                DataRecord[] arrConfig = new DataRecord[oarr.length];
                for (int i = 0; i < oarr.length; i++) {
                    arrConfig[i] = (DataRecord) oarr[i];
                }
                if (arrConfig.length > 0) {
                    deleteConfigList(arrConfig, db, false);
                    insertConfigList(arrConfig, db, false);
                }
                // The mark is saved only after the commit, so a failed transaction leaves the old
                // mark and the next run fetches the same rows again. Only this last call receives
                // zamknac.
                commitTransaction(db);
                DbTableCopier.saveLastUpdate(db, "Config", DateUtils.now(), false, zamknac);
            } catch (DbOperationException dbe) {
                rollbackTransaction(db);
                throw dbe;
            } catch (CommitException cmt) {
                throw new DbOperationException("Blad przy otwieraniu transakcji copyConfigsFromRemoteDatabases", cmt);
            }
        } catch (DataAccessException dae) {
            rollbackTransaction(db);
            throw new DbOperationException(dae.getMessage(), dae);
        }
    }

	public static void copyAllConfigs(DbConnection dbRemote,DbConnection db, boolean closeRemote, boolean zamknac) 
    	throws DbOperationException
    {
        // Reads every remote Config row and passes them to deleteConfigListNegated. Local rows
        // outside the triple-underscore groups that the remote lacks are therefore deleted; this
        // method inserts and updates nothing. zamknac is handed on, so the local connection is
        // closed there.
        try {
			ArrayList<DataRecord> listConfig = new ArrayList<DataRecord>();
			ResultCursor cursor = selectAllConfig(dbRemote, closeRemote);
			while(cursor.next())
				listConfig.add(cursor.getRecord());

			cursor.close();
			Object[] c = listConfig.toArray();
			DataRecord[] arrConfig = new DataRecord[c.length];
			for(int i = 0; i < c.length; i++) arrConfig[i] = (DataRecord)c[i];
			deleteConfigListNegated(arrConfig, db, zamknac);
		}catch(DataAccessException e){
			throw new DbOperationException( e.getMessage(),e);
		}
    }

	public static void saveDocumentNumberFormat(DbConnection db, DataRecord docs, boolean zamknac) 
		throws DbOperationException
    {
        try {
            // Maps the numeric DocumentType to the name of its numbering-format parameter in group
            // DocFormatNumber. Codes absent from the switch, such as 32 to 37, 43, 46, 47 and
            // anything above 52, leave the name empty, and nothing is written for them.
            int format = docs.getInt("DocumentType");

            String nazwa = "";

            switch (format)
            {
		            case 0: nazwa = DocNumberFormats.formatName(DocumentKind.PAY_IN); break;
		            case 1: nazwa = DocNumberFormats.formatName(DocumentKind.PAY_OUT); break;
		            case 2: nazwa = DocNumberFormats.formatName(DocumentKind.NON_CANCEL_RECEIPT); break;
		            case 3: nazwa = DocNumberFormats.formatName(DocumentKind.INVOICEFORRECEIPT); break;
		            case 4: nazwa = DocNumberFormats.formatName(DocumentKind.RECEIPTREFUND); break;
		            case 5: nazwa = "CashierClearing"; break;
		            case 6: nazwa = "CashierPartClearing"; break;
		            case 7: nazwa = "FiscalDaily"; break;
		            case 8: nazwa = DocNumberFormats.formatName(DocumentKind.FORMULA);;break;
		            case 9: nazwa = DocNumberFormats.formatName(DocumentKind.FORMULA_CORRECTION); break;
		            case 10: nazwa = "MiniMarektDoc1001"; break;
		            case 11: nazwa = DocNumberFormats.formatName(DocumentKind.DOMESTIC_RELEASE); break;
		            case 12: nazwa = DocNumberFormats.formatName(DocumentKind.RECEIPTEXTERNALRELEASE); break;
		            case 13: nazwa = DocNumberFormats.formatName(DocumentKind.EXTERNALRELEASE); break;
		            case 14: nazwa = DocNumberFormats.formatName(DocumentKind.NOTAOBCIAZENIOWA); break;
		            case 15: nazwa = DocNumberFormats.formatName(DocumentKind.WYDANIE_PREZENTU); break;
		            case 16: nazwa = DocNumberFormats.formatName(DocumentKind.PRZYJECIE_ZUZYTYCH_OPAKOWAN); break;
		            case 17: nazwa = DocNumberFormats.formatName(DocumentKind.PRZESUNIECIE_TOWARU); break;
		            case 18: nazwa = "MiniMarektDoc1002"; break;
		            case 19: nazwa = "MiniMarektDoc1003"; break;
		            case 20: nazwa = "MiniMarektDoc1004"; break;
		            case 21: nazwa = "MiniMarektDoc1005"; break;
		            case 22: nazwa = "MiniMarektDoc1006"; break;
		            case 23: nazwa = "MiniMarektDoc1007"; break;
		            case 24: nazwa = "MiniMarektDoc1008"; break;
		            case 25: nazwa = "MiniMarektDoc1009"; break;
		            case 26: nazwa = "MiniMarektDoc1010"; break;
		            case 27: nazwa = "MiniMarektDoc1013";break;
		            case 28: nazwa = DocNumberFormats.formatName(DocumentKind.RECEIPTREFUNDINVOICE); break;
		            case 29: nazwa = "Lot"; break;
		            case 30: nazwa = DocNumberFormats.formatName(DocumentKind.FAKTURA_VAT); break;
		            case 31: nazwa = "CashRegisterPayIn"; break;
		            case 44: nazwa = DocNumberFormats.formatName(DocumentKind.PW); break;
		            // These codes build a subtype name from a kind plus a flag value, so codes 3
		            // and 38 address different parameters for the same kind.
		            case 38: nazwa = DocNumberFormats.formatNameForSubtype(DocumentKind.INVOICEFORRECEIPT, ReceiptRefundFlag.rrkFakturaDoParagonuZNIP.getValue()); break;
		            case 41: nazwa = DocNumberFormats.formatNameForSubtype(DocumentKind.RECEIPTREFUNDINVOICE, ReceiptRefundFlag.rrkFakturaDoParagonuZNIP.getValue()); break;
		            case 40: nazwa = DocNumberFormats.formatNameForSubtype(DocumentKind.FAKTURA_VAT, InvoiceTypeFlag.tdFakturaVatSplitPayment.getValue()); break;
		            case 45: nazwa = DocNumberFormats.formatNameForSubtype(DocumentKind.OBROT_OPAKOWANIAMI, ObrotFlag.tdObrotDoFV.getValue()); break;
		        		case 52: nazwa = DocNumberFormats.formatName(DocumentKind.ZWROT_DO_FAKTURY); break;
		        		case 48: nazwa = DocNumberFormats.formatName(DocumentKind.KOR_WZ); break;
		        		case 49: nazwa = DocNumberFormats.formatNameForSubtype(DocumentKind.InvoiceVatCorrection, InvoiceTypeFlag.tdFakturaVatZwykla.getValue()); break;
		        		case 50: nazwa = DocNumberFormats.formatNameForSubtype(DocumentKind.InvoiceVatCorrection, InvoiceTypeFlag.tdFakturaVatSplitPayment.getValue()); break;
		        		case 51: nazwa = DocNumberFormats.formatNameForSubtype(DocumentKind.InvoiceVatCorrection, InvoiceTypeFlag.tdFakturaFiskalna.getValue()); break;
		        		case 42: nazwa = DocNumberFormats.formatName(DocumentKind.RECEIPT_REFUND_NIP_450zl); break;
		        		case 39: nazwa = DocNumberFormats.formatName(DocumentKind.ZAMROZENIE_REMANENTU); break;
		        }

            // Comparing with the joined stored text avoids rewriting an unchanged format. A
            // missing parameter reads as an empty string, so an empty incoming format is not
            // written. writeParamChunks runs here without a transaction, deleting the old chunks
            // and then inserting the new ones.
            if (nazwa.length() > 0) {
                String wzorzec_sklep = readParamText(db, "config", "DocFormatNumber", nazwa, false);
                if (!docs.getString("DocNumberFormat").equals(wzorzec_sklep)) {
                    writeParamChunks(db, "Config", "DocFormatNumber", nazwa, docs.getString("DocNumberFormat"));
                }
            }

        } catch (DataAccessException dataex) {
            throw new DbOperationException("DataExchange - dodanie/modyfikacja formatów numerowania dokumentów ", dataex);
        } catch (DbOperationException dbopex) {
            throw new DbOperationException("DataExchange - dodanie/modyfikacja formatów numerowania dokumentów ", dbopex);
        } finally {
            if (zamknac) {
                db.close();
            }
        }

    }

	public static ResultCursor selectAllConfig(DbConnection db, boolean zamknac)
			throws DbOperationException {
		try {
	    	// Returns an open cursor in table order, built with ConfigRowMapper. deleteConfigList
	    	// and deleteConfigListNegated read those records by ParamGroup, ParamName and Ordinal.
	    	return DbSessionFactory.query(db,
	    			allConfigQuery,
	    			DbSessionFactory.params(),
	    			new ConfigRowMapper(), zamknac);
		} catch(DbOperationException e) {
			throw new DbOperationException(e.getMessage(), e);
		}
	}

	public static ResultCursor selectAllConfigOrdered(DbConnection db, boolean zamknac)
			throws DbOperationException {
		try {
	    	// Uses the ordered SQL and ParamRowMapper, whose records other methods here read
	    	// through name and value fields.
	    	return DbSessionFactory.query(db,
	    			buildSelectAllConfigSql(),
	    			DbSessionFactory.params(),
	    			new ParamRowMapper(), zamknac);
		} catch(DbOperationException e) {
			throw new DbOperationException(e.getMessage(), e);
		}
	}


    public static DataRecord readMmConfigParam( DbConnection db, ConfigParamName paramName, boolean zamknac)
   	throws DbOperationException
   	{

   		// The parameter name from the enum is written into the SQL text as a literal, while the
   		// _mm group is bound by name. The connection is closed in finally when zamknac is true.
   		String sql = "SELECT * FROM config WHERE ParamGroup= :dParamGroup AND  ParamName ='"+paramName.toString()+"';";

    ArrayList params = NamedQueryHelper.newParams();
    params.add(NamedQueryHelper.param("dParamGroup", "_mm"));
    try {
        return NamedQueryHelper.queryRecord(db, sql, params, new ParamRowMapper(), zamknac);
    } finally {
        if(zamknac) db.close();
   	}
   	}

    public static String readConfigValue(DbConnection db,ConfigParamName paramName, String group, boolean zamknac)
   	{
   		// Returns the value field of the one record queryRecord yields for the group and name. A
   		// value stored in several chunks is therefore not joined here, unlike in readParamText.
   		// When there is no record, or when a data or database error occurs, the result is null;
   		// errors are printed, not thrown.
   		String sql = "SELECT * FROM config WHERE ParamGroup= :dParamGroup AND  ParamName= :dParamName";
   		DataRecord rec = null;
   		String wartosc = null;
   		ArrayList params = NamedQueryHelper.newParams();
   		params.add(NamedQueryHelper.param("dParamGroup", group));
   		params.add(NamedQueryHelper.param("dParamName", paramName.toString()));
   		try {
   			rec = NamedQueryHelper.queryRecord(db, sql, params, new ParamRowMapper(), zamknac);
   			if(rec!=null) wartosc = rec.getString("value");
   		}
   		catch(DataAccessException dae){
   			dae.printStackTrace();
   		}
   		catch(DbOperationException dbe){
   			dbe.printStackTrace();
   		}finally{
   			if(zamknac) db.close();
   		}
   		return wartosc;
   	}
    
    
	public static String readConfigValueByName(DbConnection db,String paramName, String group, boolean zamknac)
	{
		// Works like readConfigValue but takes the name as a plain string, so names outside
		// ConfigParamName can be read.
		String sql = "SELECT * FROM config WHERE ParamGroup= :dParamGroup AND  ParamName= :dParamName";
		DataRecord rec = null;
		String wartosc = null;
		ArrayList params = NamedQueryHelper.newParams();
		params.add(NamedQueryHelper.param("dParamGroup", group));
		params.add(NamedQueryHelper.param("dParamName", paramName));
		try {
			rec = NamedQueryHelper.queryRecord(db, sql, params, new ParamRowMapper(), zamknac);
			if(rec!=null) wartosc = rec.getString("value");
		}
		catch(DataAccessException dae){
			dae.printStackTrace();
		}
		catch(DbOperationException dbe){
			dbe.printStackTrace();
		}finally{
			if(zamknac) db.close();
		}
		return wartosc;
	}



    public static HashMap<String,String> readPosSettingsMap(DbConnection db, boolean zamknac)
   	{
   		// Loads 13 parameters of the _mm group into a map from name to value: every target name of
   		// translateParamName except supportProductSerialNumbers. The names are written into the
   		// SQL as literals, and the group is bound. Any exception is printed, and the map built so
   		// far is returned, possibly empty.
   		HashMap<String,String> params = new HashMap<String,String>();
   		String sql = "SELECT * FROM config WHERE ParamGroup= :dParamGroup AND  ParamName In ('"+
   					 ConfigParamName.vatInRetailPriceCalculatedType.toString()	    + "','" +
   					 ConfigParamName.vatInRetailPriceCalculatedFrom.toString()      + "','" +
   					 ConfigParamName.retailPriceInItemOnReturnAndDiscrepancy.toString() + "','" +
   					 ConfigParamName.updateOfRetailPriceByDeliveries.toString()   + "','" +
   					 ConfigParamName.updateOfPurchasePriceByDeliveries.toString() + "','"+
   					 ConfigParamName.vatOnDocumentSaleCalculatedFrom.toString() + "','" +
   					 ConfigParamName.analyzeExistsDocumentsOnDiscrepancyAndReturn.toString()      + "','" +
   					 ConfigParamName.deliveryInTransit.toString()		 	  		+ "','" +
   					 ConfigParamName.typeOfEnteredPurchaseAmount.toString() 		 	  			+ "','" +
   					 ConfigParamName.findProductByLotNumberOnTheReceipt.toString()  + "','" +
   					 ConfigParamName.findProductByLotNumberOnTheOtherDocuments.toString()    + "','" +
   					 ConfigParamName.editableMultiplierOnItem.toString()            + "','" +
   					 ConfigParamName.headOfficeMiniMarket.toString() + "') ORDER BY ParamGroup,ParamName,Ordinal";
   		ArrayList sqlParams = NamedQueryHelper.newParams();
   		sqlParams.add(NamedQueryHelper.param("dParamGroup", "_mm"));
   		try {
   			ResultCursor c = NamedQueryHelper.query(db,
	    			sql,
	    			sqlParams,
	    			new ParamRowMapper(), zamknac);
   			while(c.next()) {
	    		DataRecord rec = c.getRecord();
	    		params.put(rec.getString("name"),rec.getString("value"));
	    	}
   			c.close();
    	} catch(Exception dbe) {
    		dbe.printStackTrace();
		}
   		return params;
	}

    private static void beginTransaction(DbConnection dbConnection) throws CommitException
    {
        // Wraps connection failures as CommitException, so callers handle failures at begin and at
        // commit in a single catch.
        try {
            dbConnection.beginTransaction();
        } catch (DbConnectException dbc) {
            throw new CommitException(dbc.getMessage(), dbc);
        }
    }

    /**
     * Commit failures are passed to the caller as CommitException.
     */
    private static void commitTransaction(DbConnection dbConnection)
    {
        try {
            // CommitException is thrown from a method that declares no exceptions, so callers
            // catch it without a throws clause here.
            dbConnection.commit();
        } catch (SQLException e) {
            throw new CommitException(e.getMessage(), e);
        } catch (DbConnectException e) {
            throw new CommitException(e.getMessage(), e);
        }
    }

    private static void rollbackTransaction(DbConnection dbConnection)
    {
        // Rollback failures are only printed, so the caller sees the exception that caused the
        // rollback rather than one from the rollback.
        try {
            dbConnection.rollback();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (DbConnectException e) {
            e.printStackTrace();
        }
    }

    /** Copies the POS groups of one database into another (see copyNewerRows). */
    public static void copyPosGroups(DbConnection from, DbConnection to, boolean closeFrom, boolean closeTo)
            throws DbQueryException {
        copyNewerRows(from, to, "PosGroup", "PosGroupId", closeFrom, closeTo);
    }

    /** Copies the POSes of one database into another (see copyNewerRows). */
    public static void copyPos(DbConnection from, DbConnection to, boolean closeFrom, boolean closeTo)
            throws DbQueryException {
        copyNewerRows(from, to, "Pos", "PosId", closeFrom, closeTo);
    }

    /**
     * Writes every row of the table into the other database under its id, except where that
     * database holds the row changed later.
     */
    private static void copyNewerRows(DbConnection from, DbConnection to, String table, String key, boolean closeFrom,
            boolean closeTo) throws DbQueryException {
        try {
            // Reads the whole source table with no parameters or mapper, and keeps the cursor open
            // across the loop. Each row is then looked up in the target by its single key column.
            ResultCursor rows = DbSessionFactory.query(from, "SELECT * FROM " + table, null, null, false);
            while (rows.next()) {
                DataRecord row = rows.getRecord();
                DataRecord stored = DbSessionFactory.findFirst(to, "SELECT LastUpdate FROM " + table + " WHERE " + key
                        + "=?", DbSessionFactory.params(row.getValue(key)), null, false);
                // The row is written when the target lacks the id, when either LastUpdate is null,
                // or when the target's LastUpdate is not after the source's. A target row stamped
                // later keeps its data, while one with an equal stamp is overwritten.
                if (stored == null || stored.getDate("LastUpdate") == null || row.getDate("LastUpdate") == null
                        || !stored.getDate("LastUpdate").after(row.getDate("LastUpdate"))) {
                    DocumentTransfer.writeRow(to, table, new String[] {key}, row, true, false);
                }
            }
        } finally {
            // Runs even when a query or write fails, and each connection is closed according to
            // its own flag.
            if (closeFrom) {
                from.close();
            }
            if (closeTo) {
                to.close();
            }
        }
    }
}
