/*
 * Maps a one-column query result to a one-element record. It reads the Quantity value's string
 * form through AmountFactory and stores it as a BigDecimal.
 */
package unnamed;

class QuantityRowMapper implements RowMapper {

    @Override
    public ColumnMap defineColumns(ColumnMap cm) {
        ColumnMap row = DataUtils.newColumnMap();
        row.put("Quantity", new ColumnDefinition(0, FieldType.BIGDECIMAL));

        return row;
    }

    @Override
    public Object[] mapRow(ColumnMap columnMap, Object[] dataRow) {
        Object[] record = new Object[1];
        // Quantity
        record[0] = AmountFactory.valueOf(dataRow[columnMap.get("Quantity").getIndex()].toString()).toBigDecimal();

        return record;
    }
}
