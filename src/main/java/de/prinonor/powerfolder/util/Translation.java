package de.prinonor.powerfolder.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of the program, from the resource bundle Translation.properties.
 */
public final class Translation {
    private static final ResourceBundle BUNDLE = ResourceBundle
        .getBundle("Translation");

    private Translation() {
    }

    /**
     * @return the text of the key, with {0}, {1}... replaced by the arguments.
     */
    public static String get(String key, Object... args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
