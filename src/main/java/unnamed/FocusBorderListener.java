/*
 * Marks a focused panel button with a thick blue line border and restores its earlier border when
 * focus leaves. Each focus gain is also forwarded to the panel's focus listener, if one is set.
 */
package unnamed;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

class FocusBorderListener implements FocusListener {
	Border savedBorder;
	final ButtonPanel parent;
	
	FocusBorderListener(ButtonPanel parent) {
		this.parent = parent;
	}
	
	@Override
	public void focusGained(FocusEvent e) {
		if (parent.focusListener != null) {
			parent.focusListener.focusGained(e);
		}
		JComponent component = (JComponent) e.getComponent();
		if (parent.showFocusBorder) {
			// Saved before the border is replaced, so focusLost can put it back; createButton
			// makes one listener per button, so each button keeps its own saved border.
			savedBorder = component.getBorder();
			component.setBorder(BorderFactory.createCompoundBorder(null, 
					BorderFactory.createLineBorder(Color.blue, 3)));
		}
		component.revalidate();
	}

	@Override
	public void focusLost(FocusEvent e) {
		JComponent component = (JComponent) e.getComponent();
		// Restores the border only when borders are shown, matching focusGained.
		if (parent.showFocusBorder)
			component.setBorder(savedBorder);
		component.revalidate();
	}
}
