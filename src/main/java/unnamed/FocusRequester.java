/*
 * Runnable queued on the event thread that moves keyboard focus to the panel's first button, when
 * there is one.
 */
package unnamed;

import java.awt.Component;

class FocusRequester implements Runnable {
	final HistoryButtonPanel parent;

	FocusRequester(HistoryButtonPanel parent) {
		this.parent = parent;
	}
	@Override
	public void run() {
		Component component = parent.getFirstButton();
		if (component != null) {
			component.requestFocusInWindow();
		}						
	}
}
