/*
 * Looks up the program's texts through ResourceBundle, which picks the variant for the default
 * locale.
 */
package unnamed;

import java.util.ResourceBundle;

/** The program's texts (unnamed/messages.properties). */
public final class Messages {

    private Messages() {
    }

    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle("unnamed.messages");
    }
}
