package unnamed;

/** A file attached to a document. */
public class Attachment {
}
