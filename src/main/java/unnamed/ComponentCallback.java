package unnamed;

import java.awt.Component;

/**
 * Tells the panel which component its layout put first.
 */
interface ComponentCallback {
	void setFirstButton(Component component);
}
