package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The company's own data in the POS database: table CompanyInfo of the given schema, one row.
 */
public class CompanyInfoStore {
	private final DbConnection connection;
	private final String table;

	private CompanyInfoStore(DbConnection connection, String schema) {
		this.connection = connection;
		this.table = schema == null || schema.isEmpty() ? "CompanyInfo" : schema + ".CompanyInfo";
	}

	public static CompanyInfoStore open(DbConnection connection, String schema) {
		return new CompanyInfoStore(connection, schema);
	}

	/** The company row, or a new record that commit inserts when the table has none. */
	public CompanyInfo getCompanyInfo() throws StoreException {
		try {
			ResultCursor cursor = connection.query(
					"SELECT TOP 1 CompanyInfoId FROM " + table + " ORDER BY CompanyInfoId", null, null);
			return new CompanyInfo(this, cursor.next() ? cursor.getRecord().getInt("CompanyInfoId") : 0);
		} catch (DbQueryException e) {
			throw new StoreException("Błąd odczytu danych firmy: " + e.getMessage(), e);
		}
	}

	/** Updates row id with the values, or inserts them when id is 0; gives the row's id. */
	int write(int id, Map<String, Object> values) throws StoreException {
		List<Object> params = new ArrayList<Object>(values.values());
		StringBuilder sql = new StringBuilder();
		if (id == 0) {
			sql.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", values.keySet()))
					.append(") VALUES (").append("?, ".repeat(values.size() - 1)).append("?)");
		} else {
			sql.append("UPDATE ").append(table).append(" SET ").append(String.join("=?, ", values.keySet()))
					.append("=? WHERE CompanyInfoId=?");
			params.add(id);
		}
		try {
			int result = connection.update(sql.toString(), DbSessionFactory.params(params.toArray()));
			return id == 0 ? result : id;
		} catch (DbQueryException e) {
			throw new StoreException("Błąd zapisu danych firmy: " + e.getMessage(), e);
		}
	}
}
