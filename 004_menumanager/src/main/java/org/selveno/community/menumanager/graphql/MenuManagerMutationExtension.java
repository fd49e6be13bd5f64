/*
 * Adds a menuManager field to the platform's root Mutation type; each resolution returns a new
 * GqlMenuManagerMutation, so no instance is shared between requests.
 */
package org.selveno.community.menumanager.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

/** The entry point of the Menu Manager mutations. */
@GraphQLTypeExtension(DXGraphQLProvider.Mutation.class)
public final class MenuManagerMutationExtension {

    /**
     * Only the static method is used, and the private constructor prevents instances.
     */
    private MenuManagerMutationExtension() {
    }

    @GraphQLField
    @GraphQLName("menuManager")
    @GraphQLNonNull
    @GraphQLDescription("Menu Manager: create, change, copy, delete and save menus")
    public static GqlMenuManagerMutation menuManager() {
        return new GqlMenuManagerMutation();
    }
}
