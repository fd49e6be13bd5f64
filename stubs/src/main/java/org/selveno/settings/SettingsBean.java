/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.settings;

public class SettingsBean {
    private static final SettingsBean INSTANCE = new SettingsBean();

    public static SettingsBean getInstance() {
        return INSTANCE;
    }

    /** This stand-in is a single node, so it processes background jobs. */
    public boolean isProcessingServer() {
        return true;
    }
}
