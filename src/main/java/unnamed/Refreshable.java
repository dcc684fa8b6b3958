package unnamed;

import java.awt.event.FocusListener;

/**
 * A panel that rebuilds its buttons and hands focus to the first of them.
 */
public interface Refreshable {
	void setFocusListener2(FocusListener listener);
	void requestFocusLater();
	boolean hasButtons();
}
