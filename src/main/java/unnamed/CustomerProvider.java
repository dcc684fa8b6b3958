package unnamed;

/** Makes the customer of a record that a customer buffer loads. */
public interface CustomerProvider {

    CustomerRecord getCustomer(DataRecord record);
}
