/*
 * Resolves the write fields under the contentGovernance mutation. saveSiteSettings resolves the
 * site through SiteAccess, checks the settings permission and that the module is enabled, stores
 * the switched-off ids, and answers with the settings read back from the repository. saveAudit
 * hands the audit JSON to AuditFields along with the fetching environment.
 */
package org.selveno.community.contentgovernance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;

import javax.inject.Inject;
import javax.jcr.RepositoryException;

import org.selveno.community.contentgovernance.ai.LlmConfigService;
import org.selveno.community.contentgovernance.audit.graphql.AuditFields;
import org.selveno.community.contentgovernance.audit.graphql.GqlAuditRun;
import org.selveno.community.contentgovernance.audit.service.spi.AuditHistoryService;
import org.selveno.community.contentgovernance.settings.SiteFeatures;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.osgi.annotations.GraphQLOsgiService;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The write side of the GraphQL schema of the module, exposed through the Mutation type extension.
 */
@GraphQLName("ContentGovernanceMutation")
@GraphQLDescription("Content Governance mutations")
public class GqlContentGovernanceMutation {

    private static final Logger logger = LoggerFactory.getLogger(GqlContentGovernanceMutation.class);

    /**
     * Injected by the GraphQL provider as an OSGi service; it is used only to fill the AI status
     * of the returned settings.
     */
    @Inject
    @GraphQLOsgiService
    private LlmConfigService llm;

    @Inject
    @GraphQLOsgiService
    private AuditHistoryService audits;

    @GraphQLField
    @GraphQLName("saveSiteSettings")
    @GraphQLNonNull
    @GraphQLDescription("Stores which sections and tabs of the module a site switches off")
    public GqlSiteSettings saveSiteSettings(@GraphQLName("siteKey") @GraphQLNonNull
            @GraphQLDescription("Key of the site") String siteKey,
            @GraphQLName("disabled") @GraphQLNonNull
            @GraphQLDescription("Section and tab ids switched off") List<String> disabled) {
        // Resolving the site first means guests, bad keys and missing sites fail with the
        // permission error before the permission check below runs.
        JCRSiteNode site = SiteAccess.site(siteKey);
        // Only a site-admin of a site that enables the module may write the settings.
        if (!site.hasPermission(SiteFeatures.SETTINGS_PERMISSION) || !SiteFeatures.moduleEnabled(site)) {
            throw new DataFetchingException(SiteAccess.DENIED);
        }
        try {
            // The list goes to SiteFeatures.save keyed by the site path. The response is then
            // rebuilt through GqlSiteSettings.of, so it reflects a fresh read rather than the
            // input.
            SiteFeatures.save(site.getPath(), disabled);
            return GqlSiteSettings.of(site, llm);
        } catch (RepositoryException e) {
            // Only the exception text is logged, and the caller gets a generic message. A read
            // failure inside GqlSiteSettings.of raises its own DataFetchingException, which passes
            // through this catch untouched.
            logger.warn("could not save the content governance settings of {}: {}", siteKey, e.toString());
            throw new DataFetchingException("The settings could not be saved");
        }
    }

    @GraphQLField
    @GraphQLName("saveAudit")
    @GraphQLNonNull
    @GraphQLDescription("Stores a Page quality audit as the latest of its page, for every editor of the site")
    public GqlAuditRun saveAudit(@GraphQLName("path") @GraphQLNonNull
            @GraphQLDescription("Path of the page") String path,
            @GraphQLName("language") @GraphQLNonNull
            @GraphQLDescription("Content language") String language,
            @GraphQLName("results") @GraphQLNonNull
            @GraphQLDescription("The audit results as JSON") String results,
            DataFetchingEnvironment environment) {
        return AuditFields.save(audits, path, language, results, environment);
    }
}
