/*
 * Layout flags and default button size shared by single-section and two-section button sources.
 */
package unnamed;

import java.awt.Dimension;

public interface LayoutSettings {
	public boolean isVertical();
	public boolean isCompact();
	public int getTextPosition();
	public Dimension getButtonSize();
}
