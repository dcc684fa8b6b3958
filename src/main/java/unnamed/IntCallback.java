package unnamed;

/**
 * Tells the panel how many columns its layout made.
 */
interface IntCallback {
	void setColumnCount(int count);
}
