package unnamed;

import javax.swing.ImageIcon;

/**
 * Finds the icon of a menu link from the link's file (its action); null leaves the button
 * without an icon.
 */
public interface LinkResolver {
	ImageIcon getIcon(String file);
}
