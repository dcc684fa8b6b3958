package unnamed;

/** Takes the files an export makes: a name, a description and the content. */
public interface RecordListener {

    void accept(String name, String description, byte[] content) throws ExportException;
}
