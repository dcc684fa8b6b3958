package unnamed;

/**
 * The running application as the commands see it; CommandDispatcher hands it to each
 * CommandHandler.
 */
public interface AppContext {

    /**
     * A wait for a load under this title; the number and flags set up its progress window, where
     * there is a screen.
     */
    ProgressTask createProgressTask(String title, int max, boolean indeterminate, boolean modal, boolean cancelable,
            boolean closable);
}
