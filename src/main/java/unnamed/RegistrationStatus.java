package unnamed;

/** A customer's VAT registration: not registered, registered as active, registered as exempt. */
public enum RegistrationStatus {
    NieZarejestrowany, ZarejestrowanyJakoCzynny, ZarejestrowanyJakoZwolniony
}
