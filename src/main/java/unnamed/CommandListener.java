/*
 * Forwards a button click to the panel's current action handler, together with the button's fixed
 * command and arguments.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CommandListener implements ActionListener {

	final ButtonPanel parent;
	private String command = "";
	private String[] args = null;


	CommandListener(ButtonPanel parent, String command) {
		this.parent = parent;
		this.command = new String(command);
		// Without arguments, an empty array is passed rather than null.
		args = new String[0];
	}
	
	CommandListener(ButtonPanel parent, String command, String[] args) {
		this.parent = parent;
		this.command = new String(command);
		this.args = args;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The handler is read at click time, so replacing it affects buttons already built.
		if (parent.actionHandler != null) {
			parent.actionHandler.onAction(command, args, e);
		}
	}

}
