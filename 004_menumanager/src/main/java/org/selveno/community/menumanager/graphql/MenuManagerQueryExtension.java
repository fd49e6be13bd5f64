/*
 * Adds a menuManager field to the platform's root Query type; each resolution creates a new
 * GqlMenuManagerQuery, which then serves the menus, editableMenu and resolvedMenu fields.
 */
package org.selveno.community.menumanager.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

/** The entry point of the Menu Manager queries. */
@GraphQLTypeExtension(DXGraphQLProvider.Query.class)
public final class MenuManagerQueryExtension {

    /**
     * Private so the class is never instantiated; only its static method is used.
     */
    private MenuManagerQueryExtension() {
    }

    @GraphQLField
    @GraphQLName("menuManager")
    @GraphQLNonNull
    @GraphQLDescription("Menu Manager: a site's menus, a menu to edit, a menu resolved for the caller")
    public static GqlMenuManagerQuery menuManager() {
        return new GqlMenuManagerQuery();
    }
}
