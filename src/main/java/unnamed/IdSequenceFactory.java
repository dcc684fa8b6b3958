package unnamed;

/** Hands out the id converter used by the database libraries. */
public final class IdSequenceFactory {

    private static final IdConverter CONVERTER = new IdConverter();

    private IdSequenceFactory() {
    }

    public static IdConverter getConverter() {
        return CONVERTER;
    }

    public static IdConverter createConverter() {
        return new IdConverter();
    }

    public static IdConverter defaultConverter() {
        return CONVERTER;
    }
}
