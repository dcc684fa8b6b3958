/*
 * Command that CommandDispatcher runs with the application context when its action fires.
 */
package unnamed;

public interface CommandHandler {
	public void execute(AppContext context);
}
