/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.utils;

import java.util.Locale;

public final class LanguageCodeConverters {
    private LanguageCodeConverters() {
    }

    /** "fr_CH" or "fr-CH" to the Locale fr_CH; a variant after a second separator is kept. */
    public static Locale languageCodeToLocale(String code) {
        if (code == null) {
            return null;
        }
        String[] parts = code.split("[_-]", 3);
        return switch (parts.length) {
            case 1 -> new Locale(parts[0]);
            case 2 -> new Locale(parts[0], parts[1]);
            default -> new Locale(parts[0], parts[1], parts[2]);
        };
    }
}
