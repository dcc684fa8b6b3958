/*
 * Maps a query row holding only LastUpdate into a one-element array, so a caller can read a
 * record's stored last-update date on its own.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Date;

import unnamed.DataUtils;
import unnamed.RowMapper;
import unnamed.ColumnMap;
import unnamed.FieldType;

class LastUpdateDateMapper implements RowMapper {

	public LastUpdateDateMapper() {
	}

	@Override
	public ColumnMap mapColumns(ColumnMap map) {
		ColumnMap columns = DataUtils.newColumnMap();
		columns.put("LastUpdate", new ColumnSpec(0, FieldType.DATE));
		return columns;
	}

	@Override
	public Object[] mapRow(ColumnMap map, Object[] values) {
		Object result[] = new Object[1];
		// The index is looked up through the passed column map, and the value is cast to
		// java.sql.Date.
		result[0] = (Date) values[map.get("LastUpdate").getIndex()];
		return result;
	}
}
