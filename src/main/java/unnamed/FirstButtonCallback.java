/*
 * Lets the layout report which component comes first, so that focus requests land on it.
 */
package unnamed;

import java.awt.Component;

class FirstButtonCallback implements ComponentCallback {
	
	final ButtonPanel parent;
	
	FirstButtonCallback(ButtonPanel parent) {
		this.parent = parent;
	}
	
	@Override
	public void setFirstButton(Component btn) {
		parent.firstButton = btn;
	}
}
