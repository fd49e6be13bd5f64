package org.selveno.community.modules.samlloginprovider;

/**
 * Reports whether SAML is configured for a site.
 */
@FunctionalInterface
public interface SamlSetup {

    /**
     * A single method, so a lambda can implement it.
     */
    boolean isConfigured(String siteKey);
}
