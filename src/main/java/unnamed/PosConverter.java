package unnamed;

/** Turns the POS and POS group records of the database libraries into list values. */
public final class PosConverter {

    private PosConverter() {
    }

    /** A POS record (PrinterId, PosGroupId, Number, Name); ConversionException when it lacks one. */
    public static PosInfo toPosInfo(DataRecord record) throws ConversionException {
        try {
            return new PosInfo(record.getId("PrinterId"), record.getNullableId("PosGroupId"), record.getInt("Number"),
                    record.getString("Name"));
        } catch (DataAccessException e) {
            throw new ConversionException("Niepełny rekord kasy: " + e.getMessage(), e);
        }
    }

    public static PosGroupInfo toPosGroupInfo(DataRecord record) {
        return new PosGroupInfo(record.getId("PosGroupId"), record.getString("Name"));
    }
}
