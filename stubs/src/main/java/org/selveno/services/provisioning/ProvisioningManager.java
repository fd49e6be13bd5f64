/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.provisioning;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.selveno.osgi.BundleUtils;

/**
 * Runs provisioning scripts: a JSON list of operations. This stand-in carries out {@code editConfiguration} (a
 * configuration pid with the {@code properties} to set, through ConfigurationAdmin) and refuses every other operation.
 */
public class ProvisioningManager {

    public void executeScript(String script, String format) throws IOException {
        if (!"json".equals(format.toLowerCase(Locale.ROOT))) {
            throw new IOException("Unsupported script format: " + format);
        }
        JSONArray operations;
        try {
            String text = script.trim();
            operations = text.startsWith("{") ? new JSONArray().put(new JSONObject(text)) : new JSONArray(text);
        } catch (JSONException e) {
            throw new IOException("Unreadable script: " + e.getMessage(), e);
        }
        for (int i = 0; i < operations.length(); i++) {
            JSONObject operation = operations.optJSONObject(i);
            if (operation == null || !operation.has("editConfiguration")) {
                throw new IOException("Unsupported operation: " + operations.get(i));
            }
            editConfiguration(operation.getString("editConfiguration"), operation.optJSONObject("properties"));
        }
    }

    private static void editConfiguration(String pid, JSONObject properties) throws IOException {
        ConfigurationAdmin admin = BundleUtils.getOsgiService(ConfigurationAdmin.class, null);
        Configuration configuration = admin.getConfiguration(pid);
        Dictionary<String, Object> props = configuration.getProperties() != null ? configuration.getProperties() : new Hashtable<>();
        if (properties != null) {
            for (String key : properties.keySet()) {
                props.put(key, String.valueOf(properties.get(key)));
            }
        }
        configuration.update(props);
    }
}
