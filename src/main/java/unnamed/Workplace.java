package unnamed;

/** A workplace (shop) of the central database, with the menu template it uses. */
public class Workplace {

    private final int id;
    private final int templateId;

    public Workplace(int id, int templateId) {
        this.id = id;
        this.templateId = templateId;
    }

    public int getId() {
        return id;
    }

    public int getTemplateId() {
        return templateId;
    }
}
