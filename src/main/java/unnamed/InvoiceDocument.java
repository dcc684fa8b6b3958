package unnamed;

import java.util.ArrayList;

/** An invoice being built: its lines and the context it is built in. */
public class InvoiceDocument {

    private ArrayList<InvoiceEntry> entries = new ArrayList<>();
    private DocumentContext context;

    public void setEntries(ArrayList<InvoiceEntry> entries, DocumentContext context) {
        this.entries = entries;
        this.context = context;
    }

    public ArrayList<InvoiceEntry> getEntries() {
        return entries;
    }

    public DocumentContext getContext() {
        return context;
    }
}
