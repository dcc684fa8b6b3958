package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.Arrays;

import pl.com.galnolix.pos72db.DbLibraryBase;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataUtils;
import unnamed.DbTransaction;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.RowMapper;

/**
 * An operator row joined with its profile: the Operator columns and the profile's TYPE, with
 * OperatorId and ProfileId as identifiers, IsDeleted (not IsActive), IsReadOnly as given, and the
 * profile's authorities as the list AUTHORITIES (empty without a profile).
 */
class OperatorLoader implements RowMapper {

  private final IdConverter converter;
  private final boolean readOnly;
  private final DbTransaction tran;

  OperatorLoader(IdConverter converter, boolean readOnly, DbTransaction tran) {
    this.converter = converter;
    this.readOnly = readOnly;
    this.tran = tran;
  }

  /** The length of the query's rows: a label the query repeats (ProfileId) is in the map once. */
  private static int width(ColumnMap columnsFromDb) {
    int width = 0;
    for (String name : columnsFromDb.names()) {
      width = Math.max(width, columnsFromDb.get(name).getIndex() + 1);
    }
    return width;
  }

  private static boolean isId(String column) {
    return column.equalsIgnoreCase("OperatorId") || column.equalsIgnoreCase("ProfileId");
  }

  @Override
  public ColumnMap defineColumns(ColumnMap columnsFromDb) {
    ColumnMap columns = DataUtils.createColumnMap();
    for (String name : columnsFromDb.names()) {
      ColumnSpec spec = columnsFromDb.get(name);
      columns.put(name, new ColumnSpec(spec.getIndex(), isId(name) ? FieldType.IDENTIFIER : spec.getType()));
    }
    int next = width(columnsFromDb);
    columns.put("IsDeleted", new ColumnSpec(next, FieldType.BOOLEAN));
    columns.put("IsReadOnly", new ColumnSpec(next + 1, FieldType.BOOLEAN));
    columns.put("AUTHORITIES", new ColumnSpec(next + 2, FieldType.LIST));
    return columns;
  }

  @Override
  public Object[] mapRow(ColumnMap columnsFromDb, Object[] values) {
    int next = values.length;
    Object[] row = Arrays.copyOf(values, next + 3);
    Object profileId = values[columnsFromDb.get("ProfileId").getIndex()];
    for (String name : columnsFromDb.names()) {
      int i = columnsFromDb.get(name).getIndex();
      if (isId(name) && values[i] != null) {
        row[i] = converter.toId(DataUtils.toInt(values[i]));
      }
    }
    row[next] = DataUtils.toInt(values[columnsFromDb.get("IsActive").getIndex()]) != 1;
    row[next + 1] = readOnly;
    row[next + 2] = profileId == null ? new DataList(FieldType.STRUCT)
        : DbLibraryBase.readProfileSettings(tran, DataUtils.toInt(profileId), "authorities");
    return row;
  }
}
