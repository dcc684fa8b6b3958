/*
 * Supplies the specs a ButtonPanel builds, read by index from zero to getCount minus one.
 */
package unnamed;

public interface ButtonSource extends LayoutSettings {
	public int getCount();
	public ButtonSpec getItem(int index);

}
