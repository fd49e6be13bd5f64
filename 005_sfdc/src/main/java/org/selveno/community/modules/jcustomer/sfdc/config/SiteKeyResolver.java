package org.selveno.community.modules.jcustomer.sfdc.config;

import java.util.ArrayList;
import java.util.List;

import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.sites.SelvenoSitesService;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves which jExperience site the SFDC connector serves.
 *
 * <p>The resolution order is the caller's choice, the configured choice, the one
 * site with jExperience, and otherwise nothing.</p>
 */
@Component(service = SiteKeyResolver.class, immediate = true,
        configurationPid = "org.selveno.community.jcustomer.sfdc")
public class SiteKeyResolver {

    private static final Logger logger = LoggerFactory.getLogger(SiteKeyResolver.class);

    /**
     * Only a site with this module installed is a candidate for auto-detection.
     */
    private static final String JEXPERIENCE_MODULE = "jexperience";

    /**
     * The built-in system site, which is never a candidate.
     */
    private static final String SYSTEM_SITE = "systemsite";

    /**
     * How long a successful sites listing is reused. A failed scan is not cached.
     */
    private static final long CACHE_MILLIS = 5 * 60 * 1000L;

    /**
     * Property names map from the method name, with the underscore read as a dot, giving
     * jcustomer.site.key.
     */
    @interface Config {

        String jcustomer_site_key() default "";
    }

    /**
     * One listing of the server's sites and of those with jExperience installed.
     */
    private static final class Scan {

        final List<String> allSites;

        final List<String> jexperienceSites;

        final long at;

        Scan(List<String> allSites, List<String> jexperienceSites) {
            this.allSites = allSites;
            this.jexperienceSites = jexperienceSites;
            // The scan's age is measured from when the listing finished building.
            at = System.currentTimeMillis();
        }
    }

    private volatile String configuredSiteKey = "";

    private volatile Scan cachedScan;

    /** Last warning emitted, so a repeating non-fatal condition does not flood the logs. */
    private volatile String lastWarning;

    @Activate
    @Modified
    public void activate(Config config) {
        String v = config.jcustomer_site_key();
        // Blank and whitespace-only keys both become empty, which means no configured site.
        this.configuredSiteKey = v == null ? "" : v.trim();
        // A configuration change drops the cached listing so the next resolution scans again.
        this.cachedScan = null;
    }

    /**
     * Resolves the site the running configuration applies to: the configured
     * jcustomer.site.key when it is a site, otherwise the single site with
     * jExperience when there is exactly one. Null when neither is possible.
     */
    public String resolve() {
        return resolve(null);
    }

    /**
     * Resolves the site, accepting a caller-supplied one. A requested key is
     * returned when it is a site on this server or when the sites cannot be
     * listed; otherwise resolution falls back to the configured key and then to
     * the single site with jExperience. Null when no site can be determined.
     */
    public String resolve(String explicitSiteKey) {
        Scan scan = scan();
        String explicit = explicitSiteKey == null ? "" : explicitSiteKey.trim();
        // The system site is never accepted as a requested key and falls through to the configured
        // key.
        if (!explicit.isEmpty() && !SYSTEM_SITE.equals(explicit)) {
            // A null scan means the listing failed, not that the site is absent, so the requested
            // key is kept rather than rejected on no evidence.
            if (scan == null || scan.allSites.contains(explicit)) {
                return explicit;
            }
            warnOnce("[SFDC-Site] Requested site key '" + explicit
                    + "' is not a site on this server - ignoring it");
        }
        String configured = configuredSiteKey;
        if (!configured.isEmpty()) {
            if (scan == null || scan.allSites.contains(configured)) {
                return configured;
            }
            warnOnce("[SFDC-Site] jcustomer.site.key='" + configured
                    + "' is not a site on this server - falling back to auto-detection of the jExperience site");
        }
        // Without a listing there is no way to auto-detect, so an error is logged on every such
        // call instead of going through warnOnce.
        if (scan == null) {
            logger.error("[SFDC-Site] Could not list the sites and no valid jcustomer.site.key is configured - set jcustomer.site.key in org.selveno.community.jcustomer.sfdc");
            return null;
        }
        // Auto-detection succeeds only when the choice is unambiguous; with two or more candidates
        // none is picked.
        if (scan.jexperienceSites.size() == 1) {
            return scan.jexperienceSites.get(0);
        }
        if (scan.jexperienceSites.isEmpty()) {
            warnOnce("[SFDC-Site] No site has the jexperience module installed - enable jExperience on the site the connector serves, or set jcustomer.site.key in org.selveno.community.jcustomer.sfdc");
        } else {
            warnOnce("[SFDC-Site] Several sites have jExperience installed " + scan.jexperienceSites
                    + " - set jcustomer.site.key in org.selveno.community.jcustomer.sfdc to the one the connector serves");
        }
        return null;
    }

    /**
     * Lists the server's sites and the ones with jExperience installed, reusing a
     * listing for five minutes. Null means the listing could not be produced at
     * all, which is different from an empty one: it proves nothing and must not
     * make a valid site key look wrong.
     */
    private Scan scan() {
        Scan s = cachedScan;
        // Reuses the listing while younger than five minutes; a site added or removed in that
        // window is seen only after expiry or a reconfiguration.
        if (s != null && System.currentTimeMillis() - s.at < CACHE_MILLIS) {
            return s;
        }
        try {
            // Runs as the system session so every site is listed regardless of the caller's
            // rights; any exception from here lands in the catch and yields null.
            s = JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                List<String> all = new ArrayList<>();
                List<String> withJexperience = new ArrayList<>();
                for (JCRSiteNode site : SelvenoSitesService.getInstance().getSitesNodeList(session)) {
                    String key = site.getSiteKey();
                    // Sites without a key and the system site are excluded from both lists.
                    if (key == null || SYSTEM_SITE.equals(key)) {
                        continue;
                    }
                    all.add(key);
                    List<String> modules = site.getInstalledModules();
                    if (modules != null && modules.contains(JEXPERIENCE_MODULE)) {
                        withJexperience.add(key);
                    }
                }
                return new Scan(all, withJexperience);
            });
            // Only a completed listing is stored, even an empty one, since an empty listing is
            // still an answer.
            cachedScan = s;
            return s;
        } catch (Exception e) {
            // No cache: a failure is retried on the next call.
            logger.warn("[SFDC-Site] Could not scan the sites: {}", e.getMessage());
            return null;
        }
    }

    private void warnOnce(String message) {
        // Only the most recent message is remembered, so two alternating warnings are both logged
        // at warn level each time.
        if (!message.equals(lastWarning)) {
            lastWarning = message;
            logger.warn(message);
        } else {
            logger.debug(message);
        }
    }
}
