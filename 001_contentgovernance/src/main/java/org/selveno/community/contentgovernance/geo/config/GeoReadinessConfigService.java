package org.selveno.community.contentgovernance.geo.config;

import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;

/**
 * The GEO readiness settings of this server: the public base URL it answers from.
 */
@Component(service = GeoReadinessConfigService.class, configurationPid = GeoReadinessConfigService.PID, immediate = true)
public class GeoReadinessConfigService {

    static final String PID = "org.selveno.se.modules.georeadiness";
    static final String PUBLIC_BASE_URL = "publicBaseUrl";

    /** Volatile so a configuration update is seen by the sync threads without locking. */
    private volatile String publicBaseUrl = "";

    @Activate
    @Modified
    void activate(Map<String, ?> properties) {
        Object value = properties == null ? null : properties.get(PUBLIC_BASE_URL);
        publicBaseUrl = value == null ? "" : value.toString().trim();
    }

    /** The configured public base URL; empty when none is configured. */
    public String getPublicBaseUrl() {
        return publicBaseUrl;
    }
}
