/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.osgi;

import org.selveno.host.Registry;

public final class BundleUtils {
    private BundleUtils() {
    }

    /** The best-ranked service of that type matching the LDAP filter (null for any), or null. */
    public static <T> T getOsgiService(Class<T> type, String filter) {
        return Registry.get().find(type, filter);
    }
}
