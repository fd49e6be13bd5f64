package org.selveno.community.contentgovernance.geo.util;

import java.util.regex.Pattern;

/**
 * What a request may name within a site.
 */
public final class SiteScope {

    /** A language tag, as the audits accept it. */
    private static final Pattern LANGUAGE = Pattern.compile("^[A-Za-z]{2,3}([_-][A-Za-z0-9]{2,8}){0,3}$");

    private SiteScope() {
    }

    /** True for a language tag such as {@code fr} or {@code fr_CH}; false for null. */
    public static boolean isLanguage(String language) {
        return language != null && LANGUAGE.matcher(language).matches();
    }
}
