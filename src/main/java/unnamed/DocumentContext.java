package unnamed;

/** What a document is built with (the documents made from POS data take it along). */
public class DocumentContext {
}
