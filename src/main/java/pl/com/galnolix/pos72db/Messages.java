package pl.com.galnolix.pos72db;

import java.util.ResourceBundle;

/** The message texts of the POS database library. */
public final class Messages {

    private static final String BUNDLE_NAME = "pl.com.galnolix.pos72db.messages";

    private Messages() {
    }

    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle(BUNDLE_NAME);
    }
}
