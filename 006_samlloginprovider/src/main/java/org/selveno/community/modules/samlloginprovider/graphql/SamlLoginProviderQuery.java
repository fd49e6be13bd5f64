/*
 * Answers the read side of the namespace. After the same site-admin check the mutation uses, it
 * reads the site's stored hosts and button label from the SiteHostsStore and builds the same
 * config shape that update returns. Hosts come back as canonical output and server names sorted.
 * The label is normalized, and SAML set-up state is looked up fresh on every call.
 */
package org.selveno.community.modules.samlloginprovider.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.List;

import org.selveno.community.modules.samlloginprovider.ButtonLabel;
import org.selveno.community.modules.samlloginprovider.HostList;
import org.selveno.community.modules.samlloginprovider.SiteHostsStore;

/**
 * {@code query.samlLoginProvider.config(siteKey)} — the {@code saml-login-provider} namespace's read side.
 */
@GraphQLName("SamlLoginProviderQuery")
@GraphQLDescription("Automatic SAML login management queries")
public class SamlLoginProviderQuery {

    @GraphQLField
    @GraphQLName("config")
    @GraphQLDescription("Get a site's automatic SAML login configuration")
    public GqlSamlLoginProviderConfig getConfig(@GraphQLName("siteKey") @GraphQLNonNull
            @GraphQLDescription("The site to read; requires siteAdminSamlLoginProvider on that site") String siteKey) {
        // Runs before any store or resolver lookup, so a refused caller learns nothing about the
        // stored configuration.
        SamlLoginProviderPermissions.checkSiteAdmin(siteKey);

        SiteHostsStore store = SamlLoginProviderServices.siteHostsStore();
        List<String> hosts = store.hosts(siteKey);
        // Reuses the mutation's sorted helper so server names are ordered identically on both
        // sides.
        return new GqlSamlLoginProviderConfig(siteKey, HostList.canonical(hosts),
                SamlLoginProviderMutation.sorted(SamlLoginProviderServices.siteResolver().serverNamesOf(siteKey)),
                SamlLoginProviderServices.samlSetup().isConfigured(siteKey), ButtonLabel.normalize(store.buttonLabel(siteKey)));
    }
}
