/*
 * Source for a two-section panel: a primary and a secondary list of button specs, each with its
 * own optional button size.
 */
package unnamed;

import java.awt.Dimension;

public interface TwoSectionSource extends LayoutSettings{
	public int getPrimaryCount();
	public ButtonSpec getPrimaryItem(int index);

	public int getSecondaryCount();
	public ButtonSpec getSecondaryItem(int index);
	public Dimension getPrimarySize();
	public Dimension getSecondarySize();
}
