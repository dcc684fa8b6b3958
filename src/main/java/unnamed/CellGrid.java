package unnamed;

/**
 * Tells a cell editor how many decimals the value of a cell has.
 */
public interface CellGrid {
	int decimalsAt(int row, int col);
}
