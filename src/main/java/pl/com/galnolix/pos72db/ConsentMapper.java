/*
 * Converts raw result rows from the ConsentText table into six-element arrays for the cursor that
 * Consent.findSinceLastUpdate opens. defineColumns fixes the position and type of each column by
 * name. mapRow looks each value up through those positions and writes it into the same slot order.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.NamedQueryHelper;
import unnamed.RowMapper;

class ConsentMapper implements RowMapper {

    @Override
    public ColumnMap defineColumns(ColumnMap input) {
        ColumnMap result = DataUtils.newColumnMap();

        // The indexes 0 to 5 here match the slots mapRow fills, so both methods must change
        // together.
        result.put("ConsentId", NamedQueryHelper.column(0, FieldType.INTEGER));
        result.put("Version", NamedQueryHelper.column(1, FieldType.STRING));
        result.put("Ordinal", NamedQueryHelper.column(2, FieldType.INTEGER));
        result.put("Text", NamedQueryHelper.column(3, FieldType.STRING));
        result.put("LastUpdate", NamedQueryHelper.column(4, FieldType.DATE));
        result.put("ExternalId", NamedQueryHelper.column(5, FieldType.STRING));

        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap source, Object[] data) {
        // ConsentId, Version, Ordinal and Text are converted without null checks, so a null in any
        // of them throws. ExternalId is the only value checked for null.
        int consentId = DataUtils.toInt(data[source.get("ConsentId").getIndex()]);
        String version = data[source.get("Version").getIndex()].toString();
        // Ordinal goes through its string form; for example, a numeric 3 becomes "3" and then
        // Integer 3.
        Integer ordinal = Integer.valueOf(data[source.get("Ordinal").getIndex()].toString());
        Object[] row = new Object[6];
        row[0] = consentId;
        row[1] = version;
        row[2] = ordinal;

        row[3] = data[source.get("Text").getIndex()].toString();
        // LastUpdate is passed through without conversion.
        row[4] = data[source.get("LastUpdate").getIndex()];
        row[5] = null;
        if (data[source.get("ExternalId").getIndex()] != null) {
            row[5] = data[source.get("ExternalId").getIndex()].toString();
        }
        return row;
    }
}
