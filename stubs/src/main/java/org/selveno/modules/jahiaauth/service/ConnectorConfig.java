/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.modules.jahiaauth.service;

import java.util.Map;

/** The settings of one sign-in connector on one site. */
public class ConnectorConfig {
    private final Map<String, String> properties;

    public ConnectorConfig(Map<String, String> properties) {
        this.properties = Map.copyOf(properties);
    }

    /** The property read as a boolean, null when absent. */
    public Boolean getBooleanProperty(String name) {
        String value = properties.get(name);
        return value == null ? null : Boolean.valueOf(value.trim());
    }
}
