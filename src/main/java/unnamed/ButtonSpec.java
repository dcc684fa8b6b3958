/*
 * Describes one button: the action and arguments sent on click, plus its label, tooltip, icons and
 * colors.
 */
package unnamed;

import java.awt.Color;

import javax.swing.ImageIcon;

public interface ButtonSpec {
	public String getAction();
	public String[] getArgs();
	public String getText();
	public String getTooltip();
	public ImageIcon getIcon();
	public ImageIcon getPressedIcon();
	public Color getBackground();
	public Color getForeground();
}
