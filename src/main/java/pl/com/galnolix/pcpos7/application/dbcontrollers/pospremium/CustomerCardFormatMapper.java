package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Date;

import unnamed.AmountFactory;
import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.RowMapper;

/**
 * Maps a CustomerCardFormat row to a fixed array whose positions match the ColumnSpec indexes
 * declared in a(ColumnMap).
 */
class CustomerCardFormatMapper implements RowMapper
{

    boolean withExternalId;
    private IdConverter converter = null;

    CustomerCardFormatMapper(boolean withExternalId, IdConverter converter)
    {
        this.withExternalId = withExternalId;
        this.converter = converter;

    }

    @Override
    public ColumnMap a(ColumnMap basicColumns)
    {
        ColumnMap columns = DataUtils.c();
        // Each index here must equal the recvalues slot filled in a(ColumnMap, Object[]), or
        // values land under the wrong key.
        ColumnSpec columnSpec = new ColumnSpec(0, FieldType.IDENTIFIER); // 0
        columns.a("CustomerCardFormatId", columnSpec);

        columnSpec = new ColumnSpec(1, FieldType.BOOLEAN); // 1
        columns.a("IsDeleted", columnSpec);

        columnSpec = new ColumnSpec(2, FieldType.BOOLEAN); // 2
        columns.a("IsReadOnly", columnSpec);

        columnSpec = new ColumnSpec(3, FieldType.STRING); // 3
        columns.a("Name", columnSpec);

        columnSpec = new ColumnSpec(4, FieldType.STRING); // 4
        columns.a("Mask", columnSpec);

        columnSpec = new ColumnSpec(5, FieldType.STRING); // 5
        columns.a("Code", columnSpec);

        columnSpec = new ColumnSpec(6, FieldType.STRING); // 6
        columns.a("Discount", columnSpec);

        columnSpec = new ColumnSpec(7, FieldType.STRING); // 7
        columns.a("Prefix", columnSpec);

        columnSpec = new ColumnSpec(8, FieldType.STRING); // 8
        columns.a("Date", columnSpec);

        columnSpec = new ColumnSpec(9, FieldType.INTEGER); // 9
        columns.a("CodeType", columnSpec);

        columnSpec = new ColumnSpec(10, FieldType.STRING); // 10
        columns.a("Control", columnSpec);

        columnSpec = new ColumnSpec(11, FieldType.DATE); // 11
        columns.a("Creation", columnSpec);

        columnSpec = new ColumnSpec(12, FieldType.DATE); // 12
        columns.a("LastUpdate", columnSpec);

        // Index 13 is declared only when withExternalId is true. Otherwise slot 13 of the array
        // stays null.
        if (withExternalId) {
            columnSpec = new ColumnSpec(13, FieldType.STRING); // 13
            columns.a("ExternalId", columnSpec);
        }
        return columns;
    }

    @Override
    public Object[] a(ColumnMap columns, Object[] params)
    {
        // Always 14 slots, so index 13 exists even when ExternalId is not mapped.
        Object[] recvalues = new Object[14];
        recvalues[0] = converter.a(DataUtils.a(params[columns.a("CardFormatId").a()]));
        // Inverts the flag: IsActive 1 gives IsDeleted false, and any other value gives true.
        recvalues[1] = ((Integer) params[columns.a("IsActive").a()] == 1) ? new Boolean(false) : new Boolean(true);
        recvalues[2] = new Boolean(false);

        // A null text column becomes an empty string, so callers never see null for these fields.
        recvalues[3] = (params[columns.a("Name").a()] != null) ? params[columns.a("Name").a()].toString() : "";
        recvalues[4] = (params[columns.a("Mask").a()] != null) ? params[columns.a("Mask").a()].toString() : "";
        recvalues[5] = (params[columns.a("CustomerCode").a()] != null) ? params[columns.a("CustomerCode").a()].toString() : "";
        recvalues[6] = (params[columns.a("Discount").a()] != null) ? params[columns.a("Discount").a()].toString() : "";
        recvalues[7] = (params[columns.a("Prefix").a()] != null) ? params[columns.a("Prefix").a()].toString() : "";
        recvalues[8] = (params[columns.a("ExpireDate").a()] != null) ? params[columns.a("ExpireDate").a()].toString() : "";
        // A null CodeType becomes 0.
        recvalues[9] = (params[columns.a("CodeType").a()] != null) ? AmountFactory.a(params[columns.a("CodeType").a()].toString()).e() : new Integer(0);
        recvalues[10] = (params[columns.a("ControlDigit").a()] != null) ? params[columns.a("ControlDigit").a()].toString() : "";
        recvalues[11] = (Date) params[columns.a("Creation").a()];
        recvalues[12] = (Date) params[columns.a("LastUpdate").a()];
        if (withExternalId) {
            recvalues[13] = params[columns.a("ExternalId").a()];
        }
        return recvalues;
    }

}
