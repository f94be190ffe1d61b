/*
 * Loads the messages bundle for the default locale through ResourceBundle, which throws
 * MissingResourceException when the bundle cannot be found.
 */
package net.peltarel.android.licensing.smart;

import java.util.ResourceBundle;

/**
 * The texts of the library's dialogs, read from messages.properties beside this class.
 */
public final class ResourceFactory {
    private ResourceFactory() {
    }

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("net.peltarel.android.licensing.smart.messages");
    }
}
