package unnamed;

/**
 * The running application as the commands see it; CommandDispatcher hands it to each
 * CommandHandler.
 */
public interface AppContext {
}
