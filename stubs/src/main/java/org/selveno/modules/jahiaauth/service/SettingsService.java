/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.modules.jahiaauth.service;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.cm.ConfigurationAdmin;
import org.selveno.osgi.BundleUtils;

/**
 * The sign-in connectors' per-site settings. This stand-in (not the sign-in service itself) reads them from the
 * configuration {@value #PID}: a key {@code <siteKey>.<connector>.<property>}, e.g. {@code acme.Saml.enabled = true}.
 */
public class SettingsService {
    public static final String PID = "org.selveno.modules.jahiaauth.settings";

    /** The connector's settings on that site, null when the site has none. */
    public ConnectorConfig getConnectorConfig(String siteKey, String connectorName) {
        try {
            Dictionary<String, Object> config = BundleUtils.getOsgiService(ConfigurationAdmin.class, null).getConfiguration(PID).getProperties();
            String prefix = siteKey + "." + connectorName + ".";
            Map<String, String> props = new HashMap<>();
            for (String key : config == null ? Collections.<String>emptyList() : Collections.list(config.keys())) {
                if (key.startsWith(prefix)) {
                    props.put(key.substring(prefix.length()), String.valueOf(config.get(key)));
                }
            }
            return props.isEmpty() ? null : new ConnectorConfig(props);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
