package unnamed;

import java.util.ArrayList;

/** A payment form of the back-office database (table FormaPlat); Typ is its kind (0 cash, 1 card...). */
public class PaymentFormEntry extends TableRow {

    private static final String[] COLUMNS = {"FormaId", "Nazwa", "Typ"};

    @Override
    protected String table() {
        return "FormaPlat";
    }

    @Override
    protected String[] keys() {
        return new String[] {"FormaId"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    /** The payment forms of that kind, by id. */
    public static ArrayList<PaymentFormEntry> listByType(DbConnection connection, int type, boolean close) {
        return list(PaymentFormEntry::new, connection, "SELECT * FROM FormaPlat WHERE Typ = :Typ ORDER BY FormaId",
                NamedQueryHelper.paramsOf("Typ", type), close);
    }

    public Integer getId() {
        return nullableInteger("FormaId");
    }
}
