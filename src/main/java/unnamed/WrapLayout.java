package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components out in order, row by row, in cells of the largest preferred size
 * plus the gap, from the top left corner. A horizontal layout keeps lineCount rows, a vertical one
 * lineCount columns; a count of zero or less fills the container's width. A compact layout also
 * wraps to the width when the fixed count does not fit it. Each layout reports the column count
 * and the first component to the panel's callbacks.
 */
class WrapLayout implements LayoutManager {
	private final int gap;
	private final int lineCount;
	private final Orientation orientation;
	private final boolean compact;
	private final ComponentCallback firstCallback;
	private final IntCallback columnCallback;

	WrapLayout(int gap, int lineCount, Orientation orientation, boolean compact,
			ComponentCallback firstCallback, IntCallback columnCallback) {
		this.gap = gap;
		this.lineCount = lineCount;
		this.orientation = orientation;
		this.compact = compact;
		this.firstCallback = firstCallback;
		this.columnCallback = columnCallback;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	private int visibleCount(Container parent) {
		int count = 0;
		for (Component c : parent.getComponents())
			if (c.isVisible())
				count++;
		return count;
	}

	private Dimension cellSize(Container parent) {
		Dimension cell = new Dimension(0, 0);
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				Dimension size = c.getPreferredSize();
				cell.width = Math.max(cell.width, size.width);
				cell.height = Math.max(cell.height, size.height);
			}
		}
		return cell;
	}

	/** Columns for count components in a container whose inner width is width (0: unknown). */
	private int columns(int count, Dimension cell, int width) {
		int fit = width > 0 ? Math.max(1, (width + gap) / (cell.width + gap)) : count;
		int columns;
		if (lineCount <= 0)
			columns = fit;
		else if (orientation == Orientation.Vertical)
			columns = lineCount;
		else
			columns = (count + lineCount - 1) / lineCount;
		if (compact && width > 0 && columns > fit)
			columns = fit;
		return Math.max(1, Math.min(columns, count));
	}

	private Dimension size(Container parent, int width) {
		Insets insets = parent.getInsets();
		int count = visibleCount(parent);
		if (count == 0)
			return new Dimension(insets.left + insets.right, insets.top + insets.bottom);
		Dimension cell = cellSize(parent);
		int columns = columns(count, cell, width);
		int rows = (count + columns - 1) / columns;
		return new Dimension(insets.left + insets.right + columns * (cell.width + gap) - gap,
				insets.top + insets.bottom + rows * (cell.height + gap) - gap);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		return size(parent, parent.getWidth() - insets.left - insets.right);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		int count = visibleCount(parent);
		Dimension cell = cellSize(parent);
		int columns = count == 0 ? 1 : columns(count, cell, parent.getWidth() - insets.left - insets.right);
		Component first = null;
		int n = 0;
		for (Component c : parent.getComponents()) {
			if (!c.isVisible())
				continue;
			if (first == null)
				first = c;
			c.setBounds(insets.left + (n % columns) * (cell.width + gap),
					insets.top + (n / columns) * (cell.height + gap), cell.width, cell.height);
			n++;
		}
		columnCallback.setColumnCount(columns);
		firstCallback.setFirstButton(first);
	}
}
