package org.selveno.community.modules.samlloginprovider;

/**
 * A login site: the site whose SAML login serves a host, and whether it is the fallback.
 *
 * <p>
 * A host claimed by exactly one site gets that site. A host claimed by no site gets the system site
 * as a fallback. Otherwise there is no login site.
 * </p>
 */
public final class LoginSite {

    /**
     * The site key of the system site, used as the fallback login site.
     */
    public static final String SYSTEMSITE = "systemsite";

    private final String siteKey;

    private final boolean fallback;

    /**
     * Instances are only made by of, which keeps fallback true only with SYSTEMSITE.
     */
    private LoginSite(String siteKey, boolean fallback) {
        this.siteKey = siteKey;
        this.fallback = fallback;
    }

    /**
     * The login site of a host.
     *
     * @param siteResolver the wiring between the hosts of the installation and its sites
     * @param host         the requested host
     * @return the login site of that host, {@code null} when there is none
     */
    public static LoginSite of(SiteResolver siteResolver, String host) {
        // A null host has no login site.
        if (host == null) {
            return null;
        }

        // The host's own site wins; a host with exactly one claimant never falls back.
        String own = siteResolver.siteKeyFor(host);
        if (own != null) {
            return new LoginSite(own, false);
        }

        // A host claimed by no site falls back to the system site; a host claimed by several gets nothing.
        return siteResolver.isUnclaimed(host) ? new LoginSite(SYSTEMSITE, true) : null;
    }

    public String siteKey() {
        return siteKey;
    }

    /**
     * @return true when the site is the system site resolved for a host claimed by no site
     */
    public boolean isFallback() {
        return fallback;
    }
}
