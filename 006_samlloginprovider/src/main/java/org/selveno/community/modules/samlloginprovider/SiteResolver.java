package org.selveno.community.modules.samlloginprovider;

import java.util.Set;

/**
 * Resolves a server name (the request host) to the Selveno site that claims it, and exposes which
 * sites claim which server names.
 */
public interface SiteResolver {

    /**
     * Callers here pass the server name lowercased with Locale.ROOT.
     */
    String siteKeyFor(String serverName);

    boolean isUnclaimed(String serverName);

    boolean isModuleEnabled(String siteKey);

    Set<String> sitesClaiming(String serverName);

    /**
     * Returns the server names registered on the site.
     */
    Set<String> serverNamesOf(String siteKey);
}
