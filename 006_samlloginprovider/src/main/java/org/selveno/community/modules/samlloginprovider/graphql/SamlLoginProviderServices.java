/*
 * Looks up the module's three OSGi services on demand for the query and mutation classes. Each
 * accessor asks BundleUtils on every call and keeps no reference. A missing service becomes an
 * IllegalStateException.
 */
package org.selveno.community.modules.samlloginprovider.graphql;

import org.selveno.community.modules.samlloginprovider.SamlSetup;
import org.selveno.community.modules.samlloginprovider.SiteHostsStore;
import org.selveno.community.modules.samlloginprovider.SiteResolver;
import org.selveno.osgi.BundleUtils;

/**
 * OSGi lookups shared by the namespace's queries and mutations.
 */
final class SamlLoginProviderServices {

    private SamlLoginProviderServices() {
    }

    static SiteHostsStore siteHostsStore() {
        return require(BundleUtils.getOsgiService(SiteHostsStore.class, null), SiteHostsStore.class);
    }

    static SiteResolver siteResolver() {
        return require(BundleUtils.getOsgiService(SiteResolver.class, null), SiteResolver.class);
    }

    static SamlSetup samlSetup() {
        return require(BundleUtils.getOsgiService(SamlSetup.class, null), SamlSetup.class);
    }

    /**
     * Example: with no SiteResolver registered, siteResolver() throws with the message
     * "SiteResolver is unavailable" instead of handing null to the caller.
     */
    private static <T> T require(T service, Class<T> type) {
        if (service == null) {
            throw new IllegalStateException(type.getSimpleName() + " is unavailable");
        }
        return service;
    }
}
