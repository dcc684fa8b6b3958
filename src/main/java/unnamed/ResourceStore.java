package unnamed;

/** Where the resources server keeps resources; the worker is handed it from the config. */
public class ResourceStore {
}
