/*
 * Pairs one invoice line with its attributes; both are stored as passed, so later changes to the
 * given list show through getAttributes.
 */
package unnamed;

import java.util.ArrayList;

/** A line of an invoice with its texts. */
public class InvoiceEntry {

    private final InvoiceLine line;
    private final ArrayList<Attribute> attributes;

    public InvoiceEntry(InvoiceLine line, ArrayList<Attribute> attributes) {
        this.line = line;
        this.attributes = attributes;
    }

    public InvoiceLine getLine() {
        return line;
    }

    public ArrayList<Attribute> getAttributes() {
        return attributes;
    }
}
