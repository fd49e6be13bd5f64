/*
 * Handles the write side of the namespace. update runs the caller's site-admin check first, then
 * validates the host list and the normalized button label, then applies the ownership rules
 * through the SiteResolver, and only then saves through the SiteHostsStore. Each check throws
 * before the store is reached, so a rejected request saves nothing. The response holds the
 * canonical host list, the site's sorted server names, the SAML set-up state and the effective
 * label, the same shape the query builds.
 */
package org.selveno.community.modules.samlloginprovider.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.selveno.community.modules.samlloginprovider.ButtonLabel;
import org.selveno.community.modules.samlloginprovider.HostList;
import org.selveno.community.modules.samlloginprovider.LoginSite;
import org.selveno.community.modules.samlloginprovider.SiteHostsStore;
import org.selveno.community.modules.samlloginprovider.SiteResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code mutation.samlLoginProvider.update} — the {@code saml-login-provider}
 * namespace's write side.
 *
 * <p>Two rules are enforced server-side:</p>
 * <ul>
 *   <li>every host the caller uses is one the target site answers on
 *       (server name or alias), except on the <kbd>systemsite</kbd> which can
 *       also declare hosts no site claims;</li>
 *   <li>no host may be declared by two sites at once.</li>
 * </ul>
 */
@GraphQLName("SamlLoginProviderMutation")
@GraphQLDescription("Automatic SAML login management mutations")
public class SamlLoginProviderMutation {

    private static final Logger LOGGER = LoggerFactory.getLogger(SamlLoginProviderMutation.class);

    @GraphQLField
    @GraphQLName("update")
    @GraphQLDescription("Update a site's automatic SAML login configuration. Empty fqdn: nobody is sent to SAML automatically.")
    public GqlSamlLoginProviderConfig update(
            @GraphQLName("siteKey") @GraphQLNonNull
            @GraphQLDescription("The site to update; requires siteAdminSamlLoginProvider on that site") String siteKey,
            @GraphQLName("fqdn")
            @GraphQLDescription("Comma-separated hosts, each the site's server name or one of its aliases "
                    + "(systemsite: also hosts no site declares)") String fqdn,
            @GraphQLName("buttonLabel")
            @GraphQLDescription("Text of the login page's SAML sign-in button: omitted keeps the current one, "
                    + "empty restores the default (translated) label. Plain text, at most 80 characters") String buttonLabel) {
        // Runs before any parsing, so a malformed key or an unauthorized caller is refused without
        // any feedback on the submitted values.
        SamlLoginProviderPermissions.checkSiteAdmin(siteKey);

        // Format check first, ownership rules after: a badly typed host is rejected
        // before anything else happens.
        List<String> hosts = HostList.parse(fqdn == null ? "" : fqdn);
        if (!HostList.isValid(hosts)) {
            LOGGER.warn("Rejected an invalid host list submitted for site {}", siteKey);
            throw new IllegalArgumentException(
                    "Invalid host list: enter comma-separated RFC 1123 hostnames, or leave it empty.");
        }
        // The label is validated in its normalized form.
        String requestedLabel = ButtonLabel.normalize(buttonLabel);
        if (!ButtonLabel.isValid(requestedLabel)) {
            LOGGER.warn("Rejected an invalid button label submitted for site {}", siteKey);
            throw new IllegalArgumentException(
                    "Invalid button text: plain text of at most 80 characters, on one line.");
        }

        SiteResolver resolver = SamlLoginProviderServices.siteResolver();
        // Fetched once and reused by the ownership check and the response, so both work from the
        // same set of names.
        Set<String> serverNames = resolver.serverNamesOf(siteKey);
        checkGovernedBy(resolver, siteKey, serverNames, hosts);

        SiteHostsStore store = SamlLoginProviderServices.siteHostsStore();
        try {
            // Passes null when buttonLabel was omitted and the normalized label otherwise; the
            // field description documents omitted as keep-current.
            store.save(siteKey, hosts, buttonLabel == null ? null : requestedLabel);
        } catch (IOException e) {
            LOGGER.error("Error storing the saml-login-provider configuration of site {}", siteKey, e);
            // The IOException is logged just above with its stack trace, and the thrown error
            // carries only a generic message.
            throw new IllegalStateException("Unable to store the SAML login configuration");
        }

        // The normalized values are returned, never the raw input.
        String label = buttonLabel == null
                ? ButtonLabel.normalize(store.buttonLabel(siteKey)) // partial update: report what was kept
                : requestedLabel;
        // Built after the save, so a partial update reports the label the store holds. Server
        // names are sorted so the response order does not depend on the Set's iteration order.
        return new GqlSamlLoginProviderConfig(siteKey, HostList.canonical(hosts), sorted(serverNames),
                SamlLoginProviderServices.samlSetup().isConfigured(siteKey), label);
    }

    /**
     * Enforces both ownership rules (see class javadoc) and rejects the whole
     * save on the first violation.
     */
    private static void checkGovernedBy(SiteResolver resolver, String siteKey,
            Set<String> serverNames, List<String> hosts) {
        // Systemsite may also declare hosts that no site claims.
        boolean systemsite = LoginSite.SYSTEMSITE.equals(siteKey);
        // Keeps each host's sitesClaiming result from the first loop so the second loop does not
        // ask the resolver again for that host.
        Map<String, Set<String>> claimants = new HashMap<>();
        for (String host : hosts) {
            // A host among the site's own names skips the first rule, but the second loop still
            // checks it.
            if (serverNames.contains(host)) {
                continue;
            }
            Set<String> claiming = resolver.sitesClaiming(host);
            // Passes only on systemsite when no site claims the host. On any other site, a host
            // outside its own names fails here. Example: a site with names {h1} submitting [h1,
            // h2] is rejected at h2, and nothing is saved.
            if (!(systemsite && claiming.isEmpty())) {
                LOGGER.warn("Rejected host {} for site {}: not one of its names", host, siteKey);
                String ownNames = String.join(", ", sorted(serverNames));
                throw new IllegalArgumentException(systemsite
                        ? "Each host must be declared by no site, or be this site's server name or one of its aliases: "
                                + ownNames + "."
                        : "Each host must be this site's server name or one of its aliases: " + ownNames + ".");
            }
            // Stores the claimant set looked up above, keyed by host.
            claimants.put(host, claiming);
        }
        // Second rule: a host passes only if its claimant set is exactly {siteKey}, or empty on
        // systemsite. One of the site's own names that another site also claims, giving a set such
        // as {siteKey, other}, fails here.
        for (String host : hosts) {
            // Hosts that skipped the first loop are looked up now. A repeated host reuses the
            // cached set.
            Set<String> claiming = claimants.computeIfAbsent(host, resolver::sitesClaiming);
            boolean governed = claiming.equals(Set.of(siteKey))
                    || (systemsite && claiming.isEmpty());
            if (!governed) {
                LOGGER.warn("Rejected host {} for site {}: also declared by another site", host, siteKey);
                throw new IllegalArgumentException(
                        "This host is also declared by another site, so it cannot be listed: "
                                + host + ". Give it to one site only.");
            }
        }
    }

    /**
     * Returns a new list in natural String order, or an empty list for an empty input. The query
     * uses it too, so both sides order server names the same way.
     */
    static List<String> sorted(Collection<String> values) {
        return values.stream().sorted().collect(Collectors.toList());
    }
}
