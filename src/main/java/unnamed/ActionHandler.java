/*
 * Callback that receives a button's action command, its arguments and the Swing event that fired
 * it.
 */
package unnamed;

import java.awt.event.ActionEvent;

public interface ActionHandler {
	public void onAction(String action, String[] args, ActionEvent e);
}
