package unnamed;

import javax.swing.JTextField;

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
