package unnamed;

/** A customer's VAT registration (attribute 13, CzynnyPodatnikVAT, of the customer: 0, 1 or 2). */
public enum RegistrationStatus {
    NieZarejestrowany,
    ZarejestrowanyJakoCzynny,
    ZarejestrowanyJakoZwolniony
}
