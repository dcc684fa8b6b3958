package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * One row in two sections: the buttons of section 0 from the left edge, those of section 1 up to
 * the right edge, each at its preferred size with the gap between. The row is one line for the
 * arrow keys, and its first button takes the focus.
 */
class TwoSectionLayout implements LayoutManager {
	final ButtonPanel parent;
	private final int gap;

	TwoSectionLayout(ButtonPanel parent, int gap) {
		this.parent = parent;
		this.gap = gap;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	private static int section(Component c) {
		return c instanceof PanelButton ? ((PanelButton) c).getIndex() : 0;
	}

	/** Width of the section's visible buttons with the gaps between them. */
	private int width(Container target, int section) {
		int width = 0;
		for (Component c : target.getComponents())
			if (c.isVisible() && section(c) == section)
				width += (width > 0 ? gap : 0) + c.getPreferredSize().width;
		return width;
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		Insets insets = target.getInsets();
		int height = 0;
		for (Component c : target.getComponents())
			if (c.isVisible())
				height = Math.max(height, c.getPreferredSize().height);
		int left = width(target, 0);
		int right = width(target, 1);
		return new Dimension(insets.left + left + (left > 0 && right > 0 ? gap : 0) + right + insets.right,
				insets.top + height + insets.bottom);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return preferredLayoutSize(target);
	}

	@Override
	public void layoutContainer(Container target) {
		Insets insets = target.getInsets();
		int left = insets.left;
		int right = target.getWidth() - insets.right - width(target, 1);
		Component first = null;
		int count = 0;
		for (Component c : target.getComponents()) {
			if (!c.isVisible())
				continue;
			Dimension size = c.getPreferredSize();
			if (section(c) == 0) {
				c.setBounds(left, insets.top, size.width, size.height);
				left += size.width + gap;
			} else {
				c.setBounds(right, insets.top, size.width, size.height);
				right += size.width + gap;
			}
			if (first == null)
				first = c;
			count++;
		}
		parent.firstButton = first;
		parent.columnCount = Math.max(1, count);
	}
}
