/*
 * Routes button actions to handlers registered under their action string. Each handler runs with
 * the shared application context; the arguments and event are not passed on.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.util.HashMap;

public class CommandDispatcher implements ActionHandler {
	private AppContext context;
	private HashMap <String, CommandHandler> handlers = new HashMap<String, CommandHandler>();


	public CommandDispatcher(AppContext context) {
		this.context = context;
	}
	
		@Override
	public void onAction(String str, String[] args, ActionEvent e) {
		// Actions with no registered handler are dropped without effect.
		if (handlers.containsKey(str)) {
			handlers.get(str).execute(context);
		}
	}
	
	public void register(CommandHandler handler, String str) {
		// Registering the same string again replaces the earlier handler.
		handlers.put(str, handler);
	}
	
	public boolean hasHandler(String str) {
		return handlers.containsKey(str);
	}


}
