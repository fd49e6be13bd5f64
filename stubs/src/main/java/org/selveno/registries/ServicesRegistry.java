/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.registries;

import org.selveno.services.templates.SelvenoTemplateManagerService;

public class ServicesRegistry {
    private static final ServicesRegistry INSTANCE = new ServicesRegistry();
    private final SelvenoTemplateManagerService templateManager = new SelvenoTemplateManagerService();

    public static ServicesRegistry getInstance() {
        return INSTANCE;
    }

    public SelvenoTemplateManagerService getSelvenoTemplateManagerService() {
        return templateManager;
    }
}
