package unnamed;

/** Maps the data of a controller to what its screens show; the controllers create them. */
public interface DataMapper {
}
