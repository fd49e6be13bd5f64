package org.selveno.community.modules.samlloginprovider;

import org.selveno.modules.jahiaauth.service.ConnectorConfig;
import org.selveno.modules.jahiaauth.service.SettingsService;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells whether the selveno-auth module holds an enabled SAML connector for a site.
 *
 * <p>
 * The connector name and property are hardcoded here.
 * </p>
 */
@Component(service = SamlSetup.class, immediate = true)
public class SelvenoAuthSamlSetup implements SamlSetup {

    /**
     * Name of the SAML connector configurations in selveno-auth.
     */
    static final String SAML_CONNECTOR_NAME = "Saml";

    /**
     * Name of the 'enabled' property of the SAML connector.
     */
    static final String ENABLED_PROPERTY = "enabled";

    private static final Logger LOGGER = LoggerFactory.getLogger(SelvenoAuthSamlSetup.class);

    private final SettingsService settingsService;

    /**
     * @param settingsService the selveno-auth settings service
     */
    @Activate
    public SelvenoAuthSamlSetup(@Reference SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    @Override
    public boolean isConfigured(String siteKey) {
        // A null site key is answered without calling the settings service.
        if (siteKey == null) {
            return false;
        }
        // Fail-closed: an absent or disabled connector, or an unreadable one, counts as not configured.
        try {
            ConnectorConfig connector =
                    settingsService.getConnectorConfig(siteKey, SAML_CONNECTOR_NAME);
            // Compared with Boolean.TRUE, so a missing or null enabled property counts as
            // disabled.
            return connector != null && Boolean.TRUE.equals(connector.getBooleanProperty(ENABLED_PROPERTY));
        } catch (RuntimeException e) {
            LOGGER.debug("Could not read the SAML connector of site {}", siteKey, e);
            return false;
        }
    }
}
