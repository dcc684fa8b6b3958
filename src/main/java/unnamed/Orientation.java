package unnamed;

/**
 * Direction of a WrapLayout: a horizontal bar keeps its number of rows, a vertical one its number
 * of columns.
 */
enum Orientation {
	Vertical, Horizontal
}
