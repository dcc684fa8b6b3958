/*
 * Checks DecimalCellEditor inside a JTable. The per-cell decimals from the lambda set how a value
 * is shown in the NumberField and how typed text is rounded when stored. Every edited cell ends up
 * holding an Amount, whatever type it held before, and the field filters the characters typed into
 * it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class DecimalCellEditorTest {

	@Test
	void editsAmountsWithTheGridsDecimals() throws Exception {
		DefaultTableModel model = new DefaultTableModel(new Object[][] {
				{ AmountFactory.parse("1.2345"), "7.5", 3 } }, new Object[] { "Cena", "Ilość", "Sztuki" });
		JTable table = new JTable(model);
		// The lambda gives 2 decimals for column 0, 3 for column 1 and 0 for column 2.
		DecimalCellEditor editor = DecimalCellEditor.create(null, (row, col) -> col == 1 ? 3 : col == 2 ? 0 : 2);
		table.setDefaultEditor(Object.class, editor);

		// Column 0 shows 1.2345 as 1.23 and stores typed "2,456" as 2.46. Column 1 shows the
		// string "7.5" as 7.500 and stores 0.1239 as 0.124.
		String[] shown = { "1.23", "7.500", "3" };
		String[] typed = { "2,456", "0.1239", "12" };
		String[] stored = { "2.46", "0.124", "12" };
		for (int col = 0; col < 3; col++) {
			assertTrue(table.editCellAt(0, col));
			NumberField field = (NumberField) table.getEditorComponent();
			assertEquals(shown[col], field.getText());
			field.setText(typed[col]);
			assertTrue(table.getCellEditor().stopCellEditing());
			Amount value = assertInstanceOf(Amount.class, model.getValueAt(0, col));
			assertEquals(AmountFactory.parse(stored[col]), value);
		}
		// letters and a second separator are not taken
		assertTrue(table.editCellAt(0, 0));
		NumberField field = (NumberField) table.getEditorComponent();
		field.setText("");
		// Characters are inserted one at a time through the document, so the filter sees each one.
		// The x is dropped, and so is the dot that follows the comma.
		for (char c : "-12x,4.5".toCharArray()) {
			field.getDocument().insertString(field.getDocument().getLength(), String.valueOf(c), null);
		}
		assertEquals("-12,45", field.getText());
		assertTrue(table.getCellEditor().stopCellEditing());
		// At two decimals, -12,45 is stored as -12.45.
		assertEquals(AmountFactory.parse("-12.45"), model.getValueAt(0, 0));
		// without a grid every cell has two decimals
		JTable plain = new JTable(model);
		plain.setDefaultEditor(Object.class, DecimalCellEditor.create());
		assertTrue(plain.editCellAt(0, 1));
		assertEquals("0.12", ((NumberField) plain.getEditorComponent()).getText());
	}
}
