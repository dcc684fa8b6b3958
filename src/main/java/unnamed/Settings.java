package unnamed;

/** Settings a document is built with. */
public class Settings {
}
