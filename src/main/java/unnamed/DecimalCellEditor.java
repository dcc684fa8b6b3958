/*
 * Table cell editor that edits a decimal amount in a NumberField, looking up the number of
 * decimals for each cell from a CellGrid. Each edit start sets the field's pattern from the grid,
 * turns the cell value into an Amount, selects it and draws a black border. getCellEditorValue
 * parses the text back with the field's format.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

public class DecimalCellEditor extends AbstractCellEditor implements
		TableCellEditor {
	private NumberField editor = null;
	
	private String text = "0.00";
	CellGrid grid = null;	
	int decimals = 2;
	
	private DecimalCellEditor(Font font) {
		editor = new NumberField();
		if (font != null)
			editor.setFont(font);
		editor.setHorizontalAlignment(SwingConstants.LEFT);
		// Default grid; the two-argument create replaces it right after construction.
		grid = new CellGridAdapter(this);
	}
	
	@Override
	public Object getCellEditorValue() {
		return editor.getFormat().parse(editor.getText());		
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int col) {
		
		setDecimals(grid.decimalsAt(row, col));	
		Amount amount = null;
		// Strings and any other non-Amount values are parsed from their text.
		if (value instanceof String) {
			amount = AmountFactory.parse((String)value);
		} else if (value instanceof Amount) {
			amount = (Amount) value;
		} else {
			amount = AmountFactory.parse(value.toString());
		}
		editor.setAmount(amount);
		editor.selectAll();
		editor.setBorder(BorderFactory.createCompoundBorder(null, 
				BorderFactory.createLineBorder(Color.BLACK, 2)));
		return editor;
	}
	
	public static DecimalCellEditor create(Font font, CellGrid grid) {
		DecimalCellEditor editor = new DecimalCellEditor(font);
		editor.grid = grid;
		return editor;
	}

	public static DecimalCellEditor create(Font font) {
		DecimalCellEditor editor = new DecimalCellEditor(font);
		return editor;
	}

	public static DecimalCellEditor create() {
		return new DecimalCellEditor(new JLabel().getFont());
	}

	/**
	 * Builds the pattern so that 2 decimals give "0.00" and 0 or fewer give "0"; the point is
	 * added once, before the first extra zero.
	 */
	public void setDecimals(int decimals) {
		this.decimals = decimals;
		text = "0";
		int n = decimals;
		while(n > 0) {
			if (!text.contains("."))
				text += ".";
			text += "0";
			n--;
		}
		editor.setPattern(text);
	}
}
