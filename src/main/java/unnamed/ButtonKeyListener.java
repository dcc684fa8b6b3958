package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Arrow keys on a focusable button move the focus to the neighbouring button: left and right by
 * one, up and down by a row of the panel's column count. Nothing happens at an edge.
 */
class ButtonKeyListener implements KeyListener {
	final ButtonPanel parent;
	private final ButtonPanel panel;
	private final PanelButton button;

	ButtonKeyListener(ButtonPanel parent, ButtonPanel panel, PanelButton button) {
		this.parent = parent;
		this.panel = panel;
		this.button = button;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		int index = panel.getComponentZOrder(button);
		if (index < 0)
			return;
		int target;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_LEFT:
			target = parent.previousIndex(index);
			break;
		case KeyEvent.VK_RIGHT:
			target = parent.nextIndex(index);
			break;
		case KeyEvent.VK_UP:
			target = parent.upIndex(index);
			break;
		case KeyEvent.VK_DOWN:
			target = parent.downIndex(index);
			break;
		default:
			return;
		}
		e.consume();
		if (target >= 0) {
			panel.getComponent(target).requestFocusInWindow();
			panel.scrollRectToVisible(parent.cellBounds(target));
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}
}
