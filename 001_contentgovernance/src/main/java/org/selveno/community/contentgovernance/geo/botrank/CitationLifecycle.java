package org.selveno.community.contentgovernance.geo.botrank;

import java.util.concurrent.atomic.AtomicReference;

import org.selveno.community.contentgovernance.geo.check.ScanStore;
import org.selveno.community.contentgovernance.geo.config.GeoReadinessConfigService;
import org.selveno.settings.SettingsBean;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes the bound services statically and, on a processing server, reinstalls
 * the stored daily BotRank sync triggers on activation and removes them on
 * deactivation.
 */
@Component(
        service = CitationLifecycle.class,
        immediate = true,
        property = {
                "service.description=GEO readiness - BotRank sync triggers",
                "service.vendor=Selveno Solutions Group SA"
        }
)
public class CitationLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(CitationLifecycle.class);

    private static final AtomicReference<BotRankConnections> CONNECTIONS = new AtomicReference<>();
    private static final AtomicReference<GeoReadinessConfigService> CONFIG = new AtomicReference<>();

    @Reference
    private BotRankConnections boundConnections;

    @Reference
    private GeoReadinessConfigService boundConfig;

    @Activate
    protected void activate() {
        // The references are kept in statics for code that has no component instance; they are set
        // before the processing-server check, so every server can use them.
        CONNECTIONS.set(boundConnections);
        CONFIG.set(boundConfig);
        try {
            if (!SettingsBean.getInstance().isProcessingServer()) {
                return; // triggers are only installed on the processing server
            }
            // Any failure here is logged and swallowed, so activation always succeeds even when no
            // trigger can be reinstalled.
            ScanStore.protectAll();
            int n = 0;
            for (CitationStore.Scheduled s : CitationStore.scheduled()) {
                CitationScheduler.scheduleDaily(s.sitePath, s.time, s.owner);
                n++;
            }
            if (n > 0) {
                logger.info("Reinstalled {} BotRank sync trigger(s)", n);
            }
        } catch (Exception e) {
            logger.warn("Could not reinstall the BotRank sync triggers: {}", e.getMessage());
        }
    }

    @Deactivate
    protected void deactivate() {
        CONNECTIONS.set(null);
        CONFIG.set(null);
        // Unscheduling mirrors activate and happens only on the processing server, where the
        // triggers were installed.
        if (SettingsBean.getInstance().isProcessingServer()) {
            CitationScheduler.unscheduleAll();
        }
    }

    /** The bound connections, or {@code null} once deactivated. */
    static BotRankConnections connections() {
        return CONNECTIONS.get();
    }

    /**
     * Where this server answers from, for absolute links: the configured public base
     * URL, or {@code http://localhost:8080} when none is configured or the component
     * is deactivated.
     */
    static String baseUrl() {
        GeoReadinessConfigService c = CONFIG.get();
        String configured = c == null ? "" : c.getPublicBaseUrl();
        // An empty or null configured value falls back to localhost.
        return configured != null && !configured.isEmpty() ? configured : "http://localhost:8080";
    }
}
