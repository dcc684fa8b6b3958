package unnamed;

/** The seller of an invoice. */
public class Seller {

    private final String bankAccount;

    public Seller(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getBankAccount() {
        return bankAccount;
    }
}
