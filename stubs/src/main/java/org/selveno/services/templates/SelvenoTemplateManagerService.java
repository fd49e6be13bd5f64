/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.templates;

import org.selveno.host.Registry;

public class SelvenoTemplateManagerService {
    /** A deployed version of the module, null when none is deployed. */
    public TemplatePackage getAnyDeployedTemplatePackage(String moduleId) {
        return Registry.get().modules().contains(moduleId) ? new TemplatePackage(moduleId) : null;
    }
}
