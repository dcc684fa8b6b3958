package unnamed;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Text field for an Amount, shown with a decimal pattern such as "0.00".
 */
class NumberField extends JTextField {
	private Format format = new Format("0.00");

	/** Reads and writes amounts with a pattern's number of decimals. */
	static class Format {
		private final String pattern;

		Format(String pattern) {
			this.pattern = pattern;
		}

		/** The number typed, with a comma or a dot, rounded to the pattern's decimals. */
		Amount parse(String text) {
			int dot = pattern.indexOf('.');
			return AmountFactory.parse(text).round(AmountFactory.DEFAULT_ROUNDING,
					dot < 0 ? 0 : pattern.length() - dot - 1);
		}

		String format(Amount amount) {
			return amount.format(pattern);
		}
	}

	/** Takes only what an amount is written with: digits, one comma or dot, a leading minus. */
	@Override
	protected Document createDefaultModel() {
		return new PlainDocument() {
			@Override
			public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
				String text = getText(0, getLength());
				text = text.substring(0, offset) + str + text.substring(offset);
				if (text.matches("-?[0-9]*([.,][0-9]*)?")) {
					super.insertString(offset, str, a);
				}
			}
		};
	}

	Format getFormat() {
		return format;
	}

	/** Takes effect from the next setAmount. */
	void setPattern(String pattern) {
		format = new Format(pattern);
	}

	void setAmount(Amount amount) {
		setText(format.format(amount));
	}
}
