package org.selveno.community.graphql.provider.dxm.extensions.provisioning;

import java.util.Collections;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;

/**
 * OSGi-managed runtime settings for the script caller shared guard. By default, requests
 * with an HTTP session must carry matching Basic credentials; operators can explicitly
 * allow session requests.
 */
@Component(service = ProvisioningSettings.class, immediate = true,
        configurationPid = ProvisioningSettings.PID)
public class ProvisioningSettings {

    static final String PID = "org.selveno.community.graphql.provisioning";
    static final String ALLOW_SESSION_REQUESTS = "allowSessionRequests";

    /**
     * Volatile so an update applied on the OSGi configuration thread is seen by request threads
     * without locking.
     */
    private volatile boolean allowSessionRequests;

    @Activate
    @Modified
    void activate(Map<String, ?> properties) {
        Map<String, ?> props = properties != null ? properties : Collections.<String, Object>emptyMap();
        Object value = props.get(ALLOW_SESSION_REQUESTS);
        // Only "true" after trimming, in any case, enables it: " TRUE " gives true, while "yes",
        // absent or null properties give false.
        allowSessionRequests = value != null && Boolean.parseBoolean(value.toString().trim());
    }

    public boolean isAllowSessionRequests() {
        return allowSessionRequests;
    }
}
