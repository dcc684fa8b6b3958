package unnamed;

import java.util.ArrayList;

/**
 * @brief Fabryka dokumentu.
 *
 */
public class DocumentFactory
{
    /**
     * Buduje dokument.
     *
     * @param docContext         - kontekst dla budowy dokumentu
     * @param invoiceLineList    - lista pozycji do dodania do dokumentu
     * @return zbudowany dokument
     */
    public static InvoiceDocument buildDocument(DocumentContext docContext, ArrayList<InvoiceLine> invoiceLineList)
    {
        InvoiceDocument invoiceDocument = new InvoiceDocument();

        ArrayList<InvoiceEntry> InvoiceEntryList = new ArrayList<InvoiceEntry>();
        for (InvoiceLine invoiceLine : invoiceLineList)
        {
            // Each line gets its own empty attribute list, and entries keep the order of the input
            // list.
            InvoiceEntryList.add(new InvoiceEntry(invoiceLine, new ArrayList<Attribute>()));
        }
        invoiceDocument.setEntries(InvoiceEntryList, docContext);

        return invoiceDocument;
    }
}
