/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content.decorator;

import java.util.List;
import java.util.Set;

import org.selveno.services.content.JCRNodeWrapper;

public interface JCRSiteNode extends JCRNodeWrapper {
    String getSiteKey();

    String getServerName();

    List<String> getServerNameAliases();

    Set<String> getLanguages();

    String getDefaultLanguage();

    List<String> getInstalledModules();

    Set<String> getInstalledModulesWithAllDependencies();

    JCRNodeWrapper getHome();
}
