/*
 * Abstract holder for one document's input record, its two lookup maps, contractors, totals and
 * many line and entry lists, with two helpers that read typed entries from the record's
 * "Descriptions" list. The constructor and the setters keep the given references as they are, so
 * later changes to a passed-in list show up here. Both helpers scan the list in order and act on
 * the first element whose integer "type" equals the argument. hasDescriptionOfType guards against
 * a missing key and getDescriptionOfType does not, so a caller unsure of a match should call
 * hasDescriptionOfType first.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Base document holder with helpers for reading description records.
 */
public abstract class DocumentBase {

  public static HashSet<Integer> excludedIds = null;

  /**
   * Starts at -1, but the constructor always overwrites it with its argument.
   */
  public int externalId = -1;
  public int status = 0;
  public DocumentHeader header;
  protected DocumentHeader originalDocument;

  protected ArrayList<TaxEntry> paymentLines = new ArrayList<>();
  protected ArrayList<TaxEntry> cashLines = new ArrayList<>();
  protected ArrayList<TaxEntry> bankLines = new ArrayList<>();
  protected ArrayList<TaxEntry> vatLines = new ArrayList<>();

  protected DataRecord documentData;
  protected HashMap<Integer, DataRecord> lookupById = null;
  protected HashMap<Integer, DataRecord> lookupByCode = null;
  protected Contractor customer;
  protected Contractor seller;
  protected Contractor taxPayer;
  protected int precision = 4;
  protected boolean useGross = false;
  protected Totals totalsNet;
  protected Totals totalsGross;
  protected Totals totalsVat;
  protected Totals totalsCorrection;
  protected Settings settings = new Settings();

  protected ArrayList<DocumentEntry> headerEntries = new ArrayList<>();
  protected ArrayList<DocumentEntry> footerEntries = new ArrayList<>();
  protected ArrayList<DocumentEntry> paymentEntries = new ArrayList<>();
  protected ArrayList<DocumentEntry> additionalEntries = new ArrayList<>();
  protected ArrayList<DocumentEntry> docEntries = new ArrayList<>();
  protected ArrayList<DocumentEntry> paymentDescriptions = new ArrayList<>();
  protected ArrayList<DocumentEntry> otherEntries = new ArrayList<>();
  protected ArrayList<InvoiceEntry> priceEntries = new ArrayList<>();

  protected List<DocumentItem> items = new ArrayList<>();
  protected List<Discount> discounts = new ArrayList<>();
  protected List<Discount> surcharges = new ArrayList<>();
  protected ArrayList<ExtraCharge> extraCharges = new ArrayList<>();
  protected List<TaxSummary> taxEntries = new ArrayList<>();
  protected ArrayList<Attachment> attachments = new ArrayList<>();
  protected DataRecord options = null;

  /**
   * docData must be non-null before either description helper runs, since both dereference
   * documentData; the other arguments are stored as given.
   */
  public DocumentBase(int externalId, DataRecord options, DataRecord docData, HashMap<Integer, DataRecord> lookupById, HashMap<Integer, DataRecord> lookupByCode, DocumentContext context, boolean useGross) {
    this.externalId = externalId;
    this.options = options;
    this.documentData = docData;
    this.lookupById = lookupById;
    this.lookupByCode = lookupByCode;
    this.context = context;
    this.useGross = useGross;
  }

  /**
   * Declared below the constructor, but field order does not matter here: the field has no
   * initializer, so the value set in the constructor body stays.
   */
  protected DocumentContext context;

  public List<TaxSummary> getTaxEntries() {
    return this.taxEntries;
  }

  public void setVatLines(ArrayList<TaxEntry> vatLines) {
    this.vatLines = vatLines;
  }

  public void setTaxPayer(Contractor taxPayer) {
    this.taxPayer = taxPayer;
  }

  public void setPaymentDescriptions(ArrayList<DocumentEntry> paymentDescriptions) {
    this.paymentDescriptions = paymentDescriptions;
  }

  public void setDiscounts(List<Discount> discounts) {
    this.discounts = discounts;
  }

  /**
   * Writes originalDocument, not the public header field.
   */
  public void setDocument(DocumentHeader document) {
    this.originalDocument = document;
  }

  public void setTotalsCorrection(Totals totalsCorrection) {
    this.totalsCorrection = totalsCorrection;
  }

  public void setItems(List<DocumentItem> items) {
    this.items = items;
  }

  protected boolean hasDescriptionOfType(int type) {
    // A record without the key counts as having no such description rather than raising an error.
    if (!this.documentData.contains("Descriptions")) {
      return false;
    } else {
      RecordList descriptions = this.documentData.getList("Descriptions");

      for (int i = 0; i < descriptions.size(); ++i) {
        DataRecord item = (DataRecord)descriptions.get(i);
        if (item.getInteger("type") == type) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Returns the text of the first matching element, so when several elements share a type the
   * later ones are never read.
   */
  protected String getDescriptionOfType(int type) throws DataAccessException {
    RecordList descriptions = this.documentData.getList("Descriptions");

    for (int i = 0; i < descriptions.size(); ++i) {
      DataRecord item = (DataRecord)descriptions.get(i);
      if (item.getInteger("type") == type) {
        return item.getString("description");
      }
    }

    // Reached when no element has the requested type; the message carries the type number.
    throw new DataAccessException("Brak pola: " + type);
  }
}
