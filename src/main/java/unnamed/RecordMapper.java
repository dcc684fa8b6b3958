package unnamed;

/** A row mapper that builds whole records. */
public interface RecordMapper extends RowMapper {
}
