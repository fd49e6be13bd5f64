package org.selveno.community.contentgovernance.util;

import java.util.Locale;

import org.selveno.utils.LanguageCodeConverters;

/**
 * Converts language codes to locales.
 */
public final class Locales {

    private Locales() {
    }

    /**
     * The locale of a language code: a hyphenated tag without underscore goes through the JDK,
     * anything else through Selveno's converter; blank or null gives the root locale.
     */
    public static Locale of(String language) {
        if (language == null || language.isBlank()) {
            return Locale.ROOT;
        }
        String code = language.trim();
        // "en-US" goes through the JDK; "en_US", "en", or a mixed code like "en-US_x" go through
        // the Selveno converter.
        return code.indexOf('-') >= 0 && code.indexOf('_') < 0
                ? Locale.forLanguageTag(code) : LanguageCodeConverters.languageCodeToLocale(code);
    }

}
