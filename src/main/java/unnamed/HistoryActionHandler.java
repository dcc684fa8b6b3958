package unnamed;

import java.awt.event.ActionEvent;

/**
 * Handler of a HistoryButtonPanel: a link to a page opens that page and records it in the
 * history, "powrot" goes back to the page before, and any other action goes to the dispatcher.
 */
class HistoryActionHandler implements ActionHandler {
	final HistoryButtonPanel parent;
	private final CommandDispatcher dispatcher;

	HistoryActionHandler(HistoryButtonPanel parent, CommandDispatcher dispatcher) {
		this.parent = parent;
		this.dispatcher = dispatcher;
	}

	@Override
	public void onAction(String action, String[] args, ActionEvent e) {
		if (parent.model.hasName(action)) {
			parent.addToHistory(action);
		} else if (action.equals("powrot")) {
			// The root stays the first entry; going back from it keeps it.
			if (parent.history.size() > 1) {
				parent.history.removeLast();
			}
			if (!parent.history.isEmpty()) {
				parent.navigateTo(parent.history.getLast());
			}
		} else {
			dispatcher.onAction(action, args, e);
		}
	}
}
