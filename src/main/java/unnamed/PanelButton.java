/*
 * JButton that keeps its raw label and, in html mode, wraps it in centered HTML with a grey font
 * color chosen by enabled state, unless the button is plain. index marks a two-section button's
 * section, and group drives panel navigation when an index map is set.
 */
package unnamed;

import javax.swing.ImageIcon;
import javax.swing.JButton;

class PanelButton extends JButton {
	final ButtonPanel parent;
	private int index = 0;
	private int group = -1;
	private boolean html = false;
	private String text = "";
	private boolean plain = false;
	
	public PanelButton(ButtonPanel parent, String text) {
		super(text);
		this.parent = parent;
		this.text = text;
	}
	
	public PanelButton(ButtonPanel parent, String text, ImageIcon icon) {
		super(text, icon);
		this.parent = parent;
		this.text = text;
	}
	
	void setIndex(int index) {
		this.index = index;
	}
	
	int getIndex() {
		return index;
	}
	
	void setGroup(int num) {
		this.group = num;
	}
	
	int getGroup() {
		return group;
	}
	
	void setHtml(boolean wrapText) {
		html = wrapText;
		// Reapplies the stored label so the new mode takes effect.
		this.setText(text);
	}
	
	@Override
	public void setText(String text) {
		this.text = text;
		if (html) {
			String html = "<HTML><p align=\"center\">";
			String font = "";
			if (!plain) {
				// The color is fixed when the text is set, from the enabled state at that moment.
				if (this.isEnabled()) {
					font = "<font color=\"#303030\"> ";
				}
				else {
					font = "<font color=\"#A0A0A0\"> ";
				}
			}
			super.setText(html + font + text);
		} else 
			super.setText(text);
	}

	public void setPlain(boolean plain) {
		this.plain = plain;
	}
}
