package unnamed;

/** Asks the POS operator a yes/no question. */
public interface OperatorDialog {

    boolean confirm(String question);
}
