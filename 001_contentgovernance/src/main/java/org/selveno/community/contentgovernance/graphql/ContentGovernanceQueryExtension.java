/*
 * Adds two root fields to the Query type: contentGovernance for site settings and stored audits,
 * and complianceScan for the glossary checks. Each resolves to a new holder object, and that
 * object's own fields do the work once the client selects them.
 */
package org.selveno.community.contentgovernance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.community.contentgovernance.compliance.graphql.GqlComplianceScan;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

/**
 * Content Governance queries, added to the Query type.
 */
@GraphQLTypeExtension(DXGraphQLProvider.Query.class)
public final class ContentGovernanceQueryExtension {

    /**
     * Both fields are static methods, so the schema needs no instance, and the private constructor
     * prevents one from being made.
     */
    private ContentGovernanceQueryExtension() {
    }

    @GraphQLField
    @GraphQLName("contentGovernance")
    @GraphQLNonNull
    @GraphQLDescription("Content Governance: which sections and tabs a site uses, and whether AI is configured")
    public static GqlContentGovernance contentGovernance() {
        return new GqlContentGovernance();
    }

    @GraphQLField
    @GraphQLName("complianceScan")
    @GraphQLNonNull
    @GraphQLDescription("Content compliance scan: checks content against the site's glossaries of non-authorised terms")
    public static GqlComplianceScan complianceScan() {
        return new GqlComplianceScan();
    }
}
