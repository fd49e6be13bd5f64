/*
 * Listens for user login events, resolves an email for the user who logged in, and starts a
 * background sync for that email under the configured site key. isLoginSyncEnabled is checked
 * first: a stored "loginEnabled" trigger overrides the OSGi config default. The email is then
 * resolved through several fallbacks. Sync runs on a new daemon thread, and every failure is
 * logged rather than thrown, so the login itself never sees a sync error.
 */
package org.selveno.community.modules.jcustomer.sfdc.events;

import java.util.Arrays;

import org.selveno.community.modules.jcustomer.sfdc.config.ConnectorConfigService;
import org.selveno.community.modules.jcustomer.sfdc.sync.SfdcSyncService;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.usermanager.SelvenoUser;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for user login events and triggers an SFDC sync for the logged-in user's email.
 *
 * Runs async in a separate thread to avoid slowing down login.
 */
@Component(
    service = EventHandler.class,
    immediate = true,
    property = "event.topics=org/selveno/usersgroups/login/LOGIN",
    configurationPid = "org.selveno.community.jcustomer.sfdc"
)
public class SfdcLoginEventHandler implements EventHandler {

    private static final Logger logger =
            LoggerFactory.getLogger(SfdcLoginEventHandler.class);

    /**
     * Volatile because this optional dynamic reference can be bound or unbound on another thread;
     * while it is null, isLoginSyncEnabled falls back to defaultEnabled.
     */
    private volatile ConnectorConfigService configService;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL,
               policy = ReferencePolicy.DYNAMIC)
    public void setConfigService(ConnectorConfigService service) { this.configService = service; }
    public void unsetConfigService(ConnectorConfigService service) { this.configService = null; }

    /** Global fallback defaults (from OSGi config) */
    private volatile boolean defaultEnabled = true;
    /**
     * Overwritten by activate; handleEvent copies it into a local before starting the thread, so
     * each sync uses the value current when the event arrived.
     */
    private volatile String siteKey = "mysoprahr";

    @Activate
    public void activate(Config config) {
        defaultEnabled = config.sync_on_login();
        siteKey = config.jcustomer_site_key();
        logger.info("[SFDC-Login] Handler activated — defaultEnabled={}, site={}", defaultEnabled, siteKey);
    }

    /**
     * Reads loginEnabled from the connector's stored triggers.
     * Falls back to the OSGi Config default if no stored value exists or it cannot be read.
     */
    private boolean isLoginSyncEnabled() {
        if (configService != null) {
            try {
                String val = configService.loadTriggers().get("loginEnabled");
                // Only a stored value equal to "false", ignoring case, disables sync; "no" or ""
                // count as enabled. A missing key, or an exception while loading, falls through to
                // the config default.
                if (val != null) return !"false".equalsIgnoreCase(val);
            } catch (Exception ignored) {}
        }
        return defaultEnabled;
    }

    @Override
    public void handleEvent(Event event) {
        // The switch is checked before any event property is read, so a disabled sync does no
        // lookup work at all.
        if (!isLoginSyncEnabled()) {
            logger.debug("[SFDC-Login] Login sync disabled — skipping");
            return;
        }
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("[SFDC-Login] Event received. Properties: {}", Arrays.toString(event.getPropertyNames()));
            }

            // Extract user email
            String email = null;
            Object userObj = event.getProperty("user");

            if (userObj instanceof SelvenoUser) {
                SelvenoUser user = (SelvenoUser) userObj;
                // A guest login returns here and never reaches the "username" event-property
                // fallback below.
                if ("guest".equals(user.getUsername())) return;

                // Try user properties first
                email = user.getProperty("j:email");

                // Fallback: username is email
                if ((email == null || email.isBlank()) && user.getUsername().contains("@")) {
                    // A username containing "@" is taken as the email verbatim, without any
                    // further format check.
                    email = user.getUsername();
                }

                // Last resort: JCR node property
                if (email == null || email.isBlank()) {
                    try {
                        // Reads the user's node with a system session, so the user's own
                        // permissions don't limit the read; any failure or missing node leaves
                        // email null.
                        email = JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                            String path = user.getLocalPath();
                            if (path != null && session.nodeExists(path)) {
                                JCRNodeWrapper node = session.getNode(path);
                                if (node.hasProperty("j:email")) {
                                    return node.getProperty("j:email").getString();
                                }
                            }
                            return null;
                        });
                    } catch (Exception ignored) {}
                }

                logger.info("[SFDC-Login] Login event — user={}, email={}", user.getUsername(), email);
            }

            // Alternative: direct username from event properties
            if (email == null || email.isBlank()) {
                // Reached both when the "user" property is not a SelvenoUser and when no email could
                // be found from it.
                Object usernameObj = event.getProperty("username");
                // Only a String "username" containing "@" is accepted; any other value leaves
                // email unset and the handler skips the sync.
                if (usernameObj instanceof String) {
                    String username = (String) usernameObj;
                    if (username.contains("@")) {
                        email = username;
                    }
                }
            }

            if (email == null || email.isBlank()) {
                logger.info("[SFDC-Login] Could not determine user email from event — skipping sync");
                return;
            }

            // Run async so login is not slowed down
            final String userEmail = email;
            // Captured as a final local so the lambda sees a stable value even if activate runs
            // again mid-sync.
            final String site = siteKey;

            Thread t = new Thread(() -> {
                try {
                    // The sync service is looked up inside the thread on every login, so if it is
                    // absent, only a warning is logged and nothing else happens.
                    SfdcSyncService syncService = BundleUtils.getOsgiService(SfdcSyncService.class, null);

                    if (syncService == null) {
                        logger.warn("[SFDC-Login] SfdcSyncService not available");
                        return;
                    }

                    logger.info("[SFDC-Login] Starting login sync for {}", userEmail);
                    syncService.syncForEmail(userEmail, site);

                } catch (Exception e) {
                    // Only the message is logged, not the stack trace, so the root cause may need
                    // reproducing.
                    logger.error("[SFDC-Login] Async sync failed for {}: {}", userEmail, e.getMessage());
                }
            });
            t.setName("sfdc-login-" + email);
            // Daemon threads do not keep the JVM alive, so a sync still running at shutdown can be
            // cut off.
            t.setDaemon(true);
            t.start();

        } catch (Exception e) {
            // Catches everything so that no exception propagates back to the event dispatcher.
            logger.error("[SFDC-Login] Login event handler error", e);
        }
    }

    /**
     * Under the OSGi component property naming rules, a single underscore maps to a dot, so
     * sync_on_login is read from the property "sync.on.login".
     */
    @interface Config {
        boolean sync_on_login() default true;

        String jcustomer_site_key() default "mysoprahr";
    }
}
