package unnamed;

/**
 * Struktura danych dla przechowywania pozycji dokumentu, oraz dodatkowych danych pozycji.
 */
class ReceiptLine
{
	/**
	 * Pozycja dokumentu
	 */
	InvoiceLine line = null;
	/**
	 * Opis linii
	 */
	String description = null;
	/**
	 * Grupa GTU
	 */
	String groupGtu = null;
	/**
	 * Id paragonu zewnetrznego
	 */
	int externalReceiptId = 0;
	/**
	 * Id pozycji paragonu zewnetrznego
	 */
	int externalItemId = 0;
	/**
	 * Numer systemu
	 */
	int systemNumber = 0;
	/**
	 * Id pozycji paragonu
	 */
	int receiptItemId = 0;

	public ReceiptLine()
	{
		// pusty konstruktor
	}

	/**
	 * The line is wrapped without copying. Other fields keep their defaults, and ids of 0 mean no
	 * external receipt link.
	 */
	public ReceiptLine(InvoiceLine line)
	{
		this.line = line;
	}
}
