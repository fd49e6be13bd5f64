package org.selveno.community.modules.jcustomer.sfdc.actions;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.exceptions.SelvenoForbiddenAccessException;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.usermanager.SelvenoGroupManagerService;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared guard for all SFDC connector admin actions.
 *
 * Two layers of security:
 *
 * <ol>
 *   <li><b>Administrator role</b> — requires the current user to be a server
 *       administrator or an administrator of the connector's configured site.</li>
 *   <li><b>Same-origin guard</b> — when the request carries an {@code Origin}
 *       or {@code Referer} header, its host MUST equal
 *       {@code request.getServerName()}. This blocks cross-origin form POSTs
 *       (CSRF). Requests that carry neither header are allowed only under
 *       the cover of the administrator check above.</li>
 * </ol>
 */
public abstract class AbstractSfdcAdminAction extends Action {

    private static final Logger logger = LoggerFactory.getLogger(AbstractSfdcAdminAction.class);
    private static final String CONFIG_PID = "org.selveno.community.jcustomer.sfdc";
    private static final String DEFAULT_SITE_KEY = "mysoprahr";

    @Override
    public final ActionResult doExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                        JCRSessionWrapper session,
                                        Map<String, List<String>> params, URLResolver url) throws Exception {
        // The admin check runs before the origin check, so a caller who is not an admin is refused
        // before anything about the request headers is logged.
        requireAdmin();
        requireSameOrigin(req);
        // Subclasses cannot override doExecute because it is final, so every action passes both
        // guards before its own logic runs.
        return doAuthorizedExecute(req, ctx, res, session, params, url);
    }

    /** Action logic to run once the caller is an admin and origin is same-host. */
    protected abstract ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                                        JCRSessionWrapper session,
                                                        Map<String, List<String>> params, URLResolver url) throws Exception;

    // ── Authorization ─────────────────────────────────────────────────────────

    private void requireAdmin() throws SelvenoForbiddenAccessException {
        SelvenoUser user = getCurrentUser();
        boolean allowed = false;
        // A null user and the guest user are both refused, because allowed stays false.
        if (user != null && !SelvenoUserManagerService.isGuest(user)) {
            SelvenoGroupManagerService groups = SelvenoGroupManagerService.getInstance();
            // Server administrators, or administrators of the connector's configured site
            if (groups.isAdminMember(user.getUsername(), null)
                    || groups.isAdminMember(user.getUsername(), connectorSiteKey())) {
                allowed = true;
            }
        }
        if (!allowed) {
            logger.warn("[SFDC-Auth] Forbidden '{}' attempt by non-admin user '{}'",
                    getName(), user == null ? "<anonymous>" : user.getUsername());
            throw new SelvenoForbiddenAccessException("Administrator privilege is required");
        }
    }

    /**
     * Reads the connector's site key from its ConfigAdmin properties, falling
     * back to the default when unset or unreadable.
     */
    private String connectorSiteKey() {
        try {
            ConfigurationAdmin ca = BundleUtils.getOsgiService(ConfigurationAdmin.class, null);
            // If ConfigurationAdmin is unavailable, the site-admin check runs against the default
            // site key instead.
            if (ca == null) return DEFAULT_SITE_KEY;
            Configuration[] cfgs = ca.listConfigurations("(service.pid=" + CONFIG_PID + ")");
            // When there is no configuration, or it has no properties, the default site key is
            // used. If several configurations match the filter, only the first one is read.
            if (cfgs == null || cfgs.length <= 0 || cfgs[0].getProperties() == null) {
                return DEFAULT_SITE_KEY;
            }
            Object v = cfgs[0].getProperties().get("jcustomer.site.key");
            // A blank value counts as unset, so a configured "  " falls back to the default site
            // key.
            return (v == null || v.toString().isBlank()) ? DEFAULT_SITE_KEY : v.toString();
        } catch (Exception e) {
            logger.debug("[SFDC-Auth] Could not read site key from config, using default '{}': {}",
                    DEFAULT_SITE_KEY, e.getMessage());
            return DEFAULT_SITE_KEY;
        }
    }

    // ── CSRF guard ────────────────────────────────────────────────────────────

    private void requireSameOrigin(HttpServletRequest req) throws SelvenoForbiddenAccessException {
        // Only the host is compared with the server name, so differences in
        // scheme or port are tolerated; a third-party origin has a different host.
        String claimedHost = hostOf(req.getHeader("Origin"));
        // Referer is consulted only when Origin is absent, literally "null", or has no parseable
        // host.
        if (claimedHost == null) claimedHost = hostOf(req.getHeader("Referer"));

        // When neither header yields a host, the request passes this guard and relies only on the
        // admin check.
        if (claimedHost != null) {
            // The comparison ignores case, so "Example.com" matches a server name of
            // "example.com".
            if (!claimedHost.equalsIgnoreCase(req.getServerName())) {
                logger.warn("[SFDC-Auth] Forbidden cross-origin '{}' request — origin host '{}' != server '{}'",
                        getName(), claimedHost, req.getServerName());
                throw new SelvenoForbiddenAccessException("Cross-origin request rejected");
            }
        }
    }

    /** Extracts the host from an Origin or Referer header value, or null if absent or unparseable. */
    private static String hostOf(String headerValue) {
        // Browsers send the literal Origin value "null" for opaque origins. It is treated like a
        // missing header, so the Referer is checked instead.
        if (headerValue == null || headerValue.isBlank() || "null".equals(headerValue)) return null;
        try {
            // getHost returns null for a value without an authority, such as "foo", so that header
            // is also treated as absent.
            return URI.create(headerValue.trim()).getHost();
        } catch (Exception e) {
            return null;
        }
    }
}
