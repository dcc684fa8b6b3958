/*
 * Turns raw CustomerCardFormat rows into the record layout CustomerCardFormatDb returns.
 * mapColumns declares the output fields and their positions, and mapRow fills an array in those
 * positions by reading the source columns under their database names. The output keys Name, Mask,
 * Code, Discount, Prefix, Date, CodeType and Control are the same keys buildParameters reads.
 * ExternalId is included only when withExternalId is set.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Date;

import unnamed.AmountFactory;
import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.RowMapper;

class CustomerCardFormatMapper implements RowMapper
{

    /**
     * When true, output position 13 holds ExternalId; CustomerCardFormatDb passes false in each
     * use, which leaves that position null.
     */
    boolean withExternalId;
    private IdConverter converter = null;

    CustomerCardFormatMapper(boolean withExternalId, IdConverter converter)
    {
        this.withExternalId = withExternalId;
        this.converter = converter;

    }

    @Override
    public ColumnMap mapColumns(ColumnMap basicColumns)
    {
        ColumnMap columns = DataUtils.newColumnMap();
        ColumnSpec columnSpec = new ColumnSpec(0, FieldType.IDENTIFIER); // 0
        columns.put("CustomerCardFormatId", columnSpec);

        columnSpec = new ColumnSpec(1, FieldType.BOOLEAN); // 1
        columns.put("IsDeleted", columnSpec);

        columnSpec = new ColumnSpec(2, FieldType.BOOLEAN); // 2
        columns.put("IsReadOnly", columnSpec);

        columnSpec = new ColumnSpec(3, FieldType.STRING); // 3
        columns.put("Name", columnSpec);

        columnSpec = new ColumnSpec(4, FieldType.STRING); // 4
        columns.put("Mask", columnSpec);

        columnSpec = new ColumnSpec(5, FieldType.STRING); // 5
        columns.put("Code", columnSpec);

        columnSpec = new ColumnSpec(6, FieldType.STRING); // 6
        columns.put("Discount", columnSpec);

        columnSpec = new ColumnSpec(7, FieldType.STRING); // 7
        columns.put("Prefix", columnSpec);

        columnSpec = new ColumnSpec(8, FieldType.STRING); // 8
        columns.put("Date", columnSpec);

        columnSpec = new ColumnSpec(9, FieldType.INTEGER); // 9
        columns.put("CodeType", columnSpec);

        columnSpec = new ColumnSpec(10, FieldType.STRING); // 10
        columns.put("Control", columnSpec);

        columnSpec = new ColumnSpec(11, FieldType.DATE); // 11
        columns.put("Creation", columnSpec);

        columnSpec = new ColumnSpec(12, FieldType.DATE); // 12
        columns.put("LastUpdate", columnSpec);

        if (withExternalId) {
            columnSpec = new ColumnSpec(13, FieldType.STRING); // 13
            columns.put("ExternalId", columnSpec);
        }
        return columns;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] params)
    {
        // Sized for fourteen values even without the external id, so index 13 stays null in that
        // case.
        Object[] recvalues = new Object[14];
        recvalues[0] = converter.toId(DataUtils.toInt(params[columns.get("CardFormatId").getIndex()]));
        // IsDeleted is the inverse of IsActive: 1 gives false and any other integer gives true, so
        // a soft-deleted row with 0 reads as deleted.
        recvalues[1] = ((Integer) params[columns.get("IsActive").getIndex()] == 1) ? new Boolean(false) : new Boolean(true);
        recvalues[2] = new Boolean(false);

        // Null text columns become empty strings, so these fields never hold null.
        recvalues[3] = (params[columns.get("Name").getIndex()] != null) ? params[columns.get("Name").getIndex()].toString() : "";
        recvalues[4] = (params[columns.get("Mask").getIndex()] != null) ? params[columns.get("Mask").getIndex()].toString() : "";
        recvalues[5] = (params[columns.get("CustomerCode").getIndex()] != null) ? params[columns.get("CustomerCode").getIndex()].toString() : "";
        recvalues[6] = (params[columns.get("Discount").getIndex()] != null) ? params[columns.get("Discount").getIndex()].toString() : "";
        recvalues[7] = (params[columns.get("Prefix").getIndex()] != null) ? params[columns.get("Prefix").getIndex()].toString() : "";
        recvalues[8] = (params[columns.get("ExpireDate").getIndex()] != null) ? params[columns.get("ExpireDate").getIndex()].toString() : "";
        // CodeType passes through its string form and AmountFactory to become an Integer; a null
        // column yields 0.
        recvalues[9] = (params[columns.get("CodeType").getIndex()] != null) ? AmountFactory.parse(params[columns.get("CodeType").getIndex()].toString()).toInteger() : new Integer(0);
        recvalues[10] = (params[columns.get("ControlDigit").getIndex()] != null) ? params[columns.get("ControlDigit").getIndex()].toString() : "";
        // Creation and LastUpdate are cast to java.sql.Date without conversion.
        recvalues[11] = (Date) params[columns.get("Creation").getIndex()];
        recvalues[12] = (Date) params[columns.get("LastUpdate").getIndex()];
        if (withExternalId) {
            recvalues[13] = params[columns.get("ExternalId").getIndex()];
        }
        return recvalues;
    }

}
