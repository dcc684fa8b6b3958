/*
 * Writes the column count reported by the layout into the panel, for up and down navigation.
 */
package unnamed;

class ColumnCountCallback implements IntCallback {
		
	final ButtonPanel parent;
	
	ColumnCountCallback(ButtonPanel parent) {
		this.parent = parent;
	}
	
	@Override
	public void setColumnCount(int colCount) {
		parent.columnCount = colCount;		
	}
}
