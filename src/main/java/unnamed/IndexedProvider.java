package unnamed;

/** An entry known by its position and the time it was taken. */
public interface IndexedProvider {

    int getIndex();

    DateSource getTimestamp();
}
