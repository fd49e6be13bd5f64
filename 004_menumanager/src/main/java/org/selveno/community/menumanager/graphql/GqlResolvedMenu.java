/*
 * GraphQL view of a ResolvedMenu, built by GqlMenuManagerQuery.resolvedMenu when the resolver
 * finds the menu. Fields delegate to the wrapped menu on request, and items wraps each top-level
 * item in a GqlResolvedItem, which in turn wraps its own children.
 */
package org.selveno.community.menumanager.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.List;

import org.selveno.community.menumanager.model.ResolvedMenu;

@GraphQLName("MenuManagerResolvedMenu")
@GraphQLDescription("A menu as the caller may see it in one language, with what a cached"
        + " rendering depends on")
public class GqlResolvedMenu {

    private final ResolvedMenu menu;

    GqlResolvedMenu(ResolvedMenu menu) {
        this.menu = menu;
    }

    @GraphQLField
    @GraphQLName("id")
    @GraphQLNonNull
    public String id() {
        return menu.id();
    }

    @GraphQLField
    @GraphQLName("path")
    @GraphQLNonNull
    public String path() {
        return menu.path();
    }

    @GraphQLField
    @GraphQLName("title")
    public String title() {
        // The only nullable field; id, path, language, items and dependencies are declared
        // non-null.
        return menu.title();
    }

    @GraphQLField
    @GraphQLName("language")
    @GraphQLNonNull
    public String language() {
        return menu.language();
    }

    @GraphQLField
    @GraphQLName("items")
    @GraphQLNonNull
    public List<GqlResolvedItem> items() {
        return menu.items().stream().map(GqlResolvedItem::new).toList();
    }

    @GraphQLField
    @GraphQLName("dependencies")
    @GraphQLNonNull
    public List<String> dependencies() {
        // Passes the model's list through without wrapping it.
        return menu.dependencies();
    }
}
