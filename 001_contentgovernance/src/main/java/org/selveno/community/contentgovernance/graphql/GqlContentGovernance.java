/*
 * Resolves the read fields under the contentGovernance query. Site settings are built from the
 * site node and the LLM configuration, and audit history is looked up through the audit service.
 * Site lookups go through SiteAccess, which answers guests, malformed keys and missing sites with
 * the same permission error. Audit reads are handed to AuditFields together with the fetching
 * environment.
 */
package org.selveno.community.contentgovernance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;

import javax.inject.Inject;

import org.selveno.community.contentgovernance.ai.LlmConfigService;
import org.selveno.community.contentgovernance.audit.graphql.AuditFields;
import org.selveno.community.contentgovernance.audit.graphql.GqlAuditRun;
import org.selveno.community.contentgovernance.audit.graphql.GqlSiteAudits;
import org.selveno.community.contentgovernance.audit.service.spi.AuditHistoryService;
import org.selveno.modules.graphql.provider.dxm.osgi.annotations.GraphQLOsgiService;

/**
 * The read side of the GraphQL schema of the module: site settings, AI status and stored audits.
 */
@GraphQLName("ContentGovernanceQuery")
@GraphQLDescription("Content Governance queries")
public class GqlContentGovernance {

    /**
     * Never assigned in this class; the GraphQLOsgiService annotation has the GraphQL provider
     * inject the registered LLM configuration service.
     */
    @Inject
    @GraphQLOsgiService
    private LlmConfigService llm;

    /**
     * Injected the same way and passed straight through to AuditFields by both audit queries.
     */
    @Inject
    @GraphQLOsgiService
    private AuditHistoryService audits;

    @GraphQLField
    @GraphQLName("siteSettings")
    @GraphQLNonNull
    @GraphQLDescription("Sections and tabs of the module on a site, and whether AI is configured")
    public GqlSiteSettings siteSettings(@GraphQLName("siteKey") @GraphQLNonNull
            @GraphQLDescription("Key of the site") String siteKey) {
        // SiteAccess throws before any settings are read when the caller is a guest or the key is
        // not 1 to 64 letters, digits, underscores or hyphens. Reading needs no site-admin
        // permission; that permission only decides canEdit.
        return GqlSiteSettings.of(SiteAccess.site(siteKey), llm);
    }

    @GraphQLField
    @GraphQLName("pageAudits")
    @GraphQLNonNull
    @GraphQLDescription("The last Page quality audits of a page in a language, newest first;"
            + " the newest carries its full results")
    public List<GqlAuditRun> pageAudits(@GraphQLName("path") @GraphQLNonNull
            @GraphQLDescription("Path of the page") String path,
            @GraphQLName("language") @GraphQLNonNull
            @GraphQLDescription("Content language") String language,
            DataFetchingEnvironment environment) {
        return AuditFields.history(audits, path, language, environment);
    }

    @GraphQLField
    @GraphQLName("siteAudits")
    @GraphQLNonNull
    @GraphQLDescription("The latest Page quality audit of every audited page of a site in a language")
    public GqlSiteAudits siteAudits(@GraphQLName("siteKey") @GraphQLNonNull
            @GraphQLDescription("Key of the site") String siteKey,
            @GraphQLName("language") @GraphQLNonNull
            @GraphQLDescription("Content language") String language,
            DataFetchingEnvironment environment) {
        return AuditFields.site(audits, siteKey, language, environment);
    }
}
