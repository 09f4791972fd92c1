// Stand-in for the host platform: localized strings, read from localization.properties on the classpath.
package com.cydevia.platform.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Localization {

    private static final Logger log = Logger.getLogger(Localization.class);

    private Localization() {
    }

    @NotNull
    public static String getString(@NotNull String key) {
        return getString(key, null);
    }

    /** With parameters the string goes through MessageFormat ({0}, {1}, ...). A missing key answers the key itself. */
    @NotNull
    public static String getString(@NotNull String key, @Nullable String[] params) {
        try {
            String text = ResourceBundle.getBundle("localization").getString(key);
            return params == null ? text : MessageFormat.format(text, (Object[]) params);
        } catch (MissingResourceException e) {
            log.warn("Missing localized string: " + key);
            return key;
        }
    }
}
