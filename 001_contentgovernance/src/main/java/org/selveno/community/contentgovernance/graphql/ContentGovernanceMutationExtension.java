/*
 * Adds one contentGovernance field to the root Mutation type; resolving it yields a
 * GqlContentGovernanceMutation whose own fields perform the writes, so each mutation of the module
 * is reached as contentGovernance followed by one of those fields.
 */
package org.selveno.community.contentgovernance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

/**
 * Content Governance mutations, added to the Mutation type.
 */
@GraphQLTypeExtension(DXGraphQLProvider.Mutation.class)
public final class ContentGovernanceMutationExtension {

    private ContentGovernanceMutationExtension() {
    }

    @GraphQLField
    @GraphQLName("contentGovernance")
    @GraphQLNonNull
    @GraphQLDescription("Content Governance settings mutations")
    public static GqlContentGovernanceMutation contentGovernance() {
        // Each resolution creates a new instance, so nothing is carried over between requests.
        return new GqlContentGovernanceMutation();
    }
}
