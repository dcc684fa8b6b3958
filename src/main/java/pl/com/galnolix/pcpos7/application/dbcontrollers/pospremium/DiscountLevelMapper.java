/*
 * Maps DiscountLevel rows into seven fields. defineColumns fixes output positions 0 to 6, and
 * mapRow must return its array in that order. Source columns are looked up by exact name,
 * including lower-case isActive.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.RowMapper;

/**
 * Maps a DiscountLevel row: the level's id is its LevelNumber, DiscountValue is the DiscountRate
 * column and IsDeleted the inverse of isActive.
 */
class DiscountLevelMapper implements RowMapper {

  private final IdConverter converter;

  DiscountLevelMapper(IdConverter converter) {
    this.converter = converter;
  }

  @Override
  public ColumnMap defineColumns(ColumnMap columnsFromDb) {
    ColumnMap columns = DataUtils.createColumnMap();
    columns.put("DiscountLevelId", new ColumnSpec(0, FieldType.IDENTIFIER));
    columns.put("IsDeleted", new ColumnSpec(1, FieldType.BOOLEAN));
    columns.put("IsReadOnly", new ColumnSpec(2, FieldType.BOOLEAN));
    columns.put("LevelNumber", new ColumnSpec(3, FieldType.INTEGER));
    columns.put("DiscountValue", new ColumnSpec(4, FieldType.BIGDECIMAL));
    columns.put("Creation", new ColumnSpec(5, FieldType.DATE));
    columns.put("LastUpdate", new ColumnSpec(6, FieldType.DATE));
    return columns;
  }

  @Override
  public Object[] mapRow(ColumnMap columnsFromDb, Object[] values) {
    // LevelNumber feeds both the id, through the converter, and the LevelNumber field. Level 4
    // gets id toId(4) and LevelNumber 4.
    int levelNumber = DataUtils.toInt(values[columnsFromDb.get("LevelNumber").getIndex()]);
    // Only isActive equal to 1 gives IsDeleted false; 0 or 2 both mark the level deleted.
    return new Object[] {
        converter.toId(levelNumber),
        DataUtils.toInt(values[columnsFromDb.get("isActive").getIndex()]) != 1,
        false,
        levelNumber,
        values[columnsFromDb.get("DiscountRate").getIndex()],
        values[columnsFromDb.get("Creation").getIndex()],
        values[columnsFromDb.get("LastUpdate").getIndex()] };
  }
}
