package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

/** The POS the program works as; the product import is handed the current one. */
final class PosContext {

    private static final PosContext CURRENT = new PosContext();

    private PosContext() {
    }

    static PosContext getCurrent() {
        return CURRENT;
    }
}
