/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.utils.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public final class ResourceBundles {
    private ResourceBundles() {
    }

    /** The platform's resource bundle of that name for the locale (MissingResourceException when absent). */
    public static ResourceBundle get(String bundleName, Locale locale) {
        return ResourceBundle.getBundle(bundleName, locale == null ? Locale.ENGLISH : locale);
    }
}
