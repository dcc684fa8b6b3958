package pl.com.galnolix.pos72db;

/** ParamGroup values of the Config table. */
public final class ConfigGroups {

    /** Document descriptions: a header row per document kind and a row per line. */
    public static final String DOC_DESCRIPTION_GROUP = "_docDescription";

    private ConfigGroups() {
    }
}
