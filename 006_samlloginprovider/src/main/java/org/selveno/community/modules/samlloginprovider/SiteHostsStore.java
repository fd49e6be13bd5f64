package org.selveno.community.modules.samlloginprovider;

import java.io.IOException;
import java.util.List;

/**
 * Stores, per site, the server names that log in through SAML and the text of the sign-in button.
 */
public interface SiteHostsStore {

    /**
     * Returns the SAML server names of the site.
     *
     * @param siteKey the site key
     * @return the SAML hosts
     */
    List<String> hosts(String siteKey);

    /**
     * Returns the site-configured text of the sign-in button, or empty when none is stored.
     *
     * @param siteKey the site key
     * @return the stored button text, possibly empty
     */
    default String buttonLabel(String siteKey) {
        // Implementations that store no button text need not override this; callers normalize the
        // value before use.
        return "";
    }

    /**
     * Replaces the SAML server names of the site along with the sign-in button text.
     *
     * @param siteKey the site key
     * @param hosts   the SAML server names of the site
     * @param buttonLabel the sign-in button text, possibly empty
     * @throws IOException when the settings could not be saved
     */
    void save(String siteKey, List<String> hosts, String buttonLabel) throws IOException;
}
