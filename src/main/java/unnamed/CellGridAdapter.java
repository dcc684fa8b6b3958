package unnamed;

/**
 * The grid of a DecimalCellEditor made without one: every cell has the editor's decimals.
 */
class CellGridAdapter implements CellGrid {
	final DecimalCellEditor parent;

	CellGridAdapter(DecimalCellEditor parent) {
		this.parent = parent;
	}

	@Override
	public int decimalsAt(int row, int col) {
		return parent.decimals;
	}
}
