/*
 * Row mapper for ProductGroupTree.openAll. It declares GroupId and ChildGroupId as integer columns
 * 0 and 1 and turns each cursor row into a two-element array in that order.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.RowMapper;

class ProductGroupTreeColumns implements RowMapper {
	@Override
	public ColumnMap defineColumns(ColumnMap cursorColumnMap) {
		ColumnMap map = DataUtils.newColumnMap();
		map.put("GroupId",
				DbSessionFactory.column(0, FieldType.INTEGER));
		map.put("ChildGroupId",
				DbSessionFactory.column(1, FieldType.INTEGER));
		return map;
	}

	@Override
	public Object[] mapRow(ColumnMap cursorColumnMap, Object[] cursorRow) {
		Object[] rowMap = new Object[2];
		// Cursor values are found by column name, not position, so the order of columns returned
		// by select * does not matter.
		rowMap[0] = DataUtils.asInt(
				cursorRow[cursorColumnMap.get("GroupId").index()]);
		rowMap[1] = DataUtils.asInt(
				cursorRow[cursorColumnMap.get("ChildGroupId").index()]);
		return (rowMap);
	}
}
