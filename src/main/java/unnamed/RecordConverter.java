package unnamed;

/** Gives the customer of an id that a customer buffer found. */
public interface RecordConverter {

    CustomerRecord convert(ObjectId id) throws CustomerException;
}
