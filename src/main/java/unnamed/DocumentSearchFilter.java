package unnamed;

/**
 * A search for documents: by number (its beginning), dates, operator, POS number, type codes
 * ("2,3") and status ("1" active, "0" deleted); a null criterion takes every document.
 */
public class DocumentSearchFilter {

    private final String docNumber;
    private final DateFilter dates;
    private final Integer operatorId;
    private Integer posNumber;
    private String documentTypes;
    private String status;

    /** The source and the customer are not kept: the POS documents have neither. */
    public DocumentSearchFilter(String docNumber, Object source, String customerExternalId, DateFilter dates,
            Integer operatorId) {
        this.docNumber = docNumber;
        this.dates = dates;
        this.operatorId = operatorId;
    }

    public String getDocNumber() {
        return docNumber;
    }

    public DateFilter getDates() {
        return dates;
    }

    public Integer getOperatorId() {
        return operatorId;
    }

    public Integer getPosNumber() {
        return posNumber;
    }

    public void setPosNumber(Integer posNumber) {
        this.posNumber = posNumber;
    }

    public String getDocumentTypes() {
        return documentTypes;
    }

    public void setDocumentTypes(String documentTypes) {
        this.documentTypes = documentTypes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
