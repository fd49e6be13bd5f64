/*
 * GraphQL view of one ResolvedItem that delegates each field to the wrapped item on request.
 * Nested items and the promotion are wrapped lazily: children builds a fresh list of new wrappers
 * each time it is read, so a query walks the tree only as deep as it selects.
 */
package org.selveno.community.menumanager.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.List;

import org.selveno.community.menumanager.model.ResolvedItem;

@GraphQLName("MenuManagerResolvedItem")
@GraphQLDescription("A menu item as the caller may see it in one language")
public class GqlResolvedItem {

    private final ResolvedItem item;

    GqlResolvedItem(ResolvedItem item) {
        this.item = item;
    }

    @GraphQLField
    @GraphQLName("id")
    @GraphQLNonNull
    public String id() {
        return item.id();
    }

    @GraphQLField
    @GraphQLName("kind")
    @GraphQLNonNull
    public String kind() {
        // Exposes the kind's id string rather than the MenuItemKind value, so the schema sees a
        // plain string.
        return item.kind().id();
    }

    @GraphQLField
    @GraphQLName("label")
    @GraphQLNonNull
    public String label() {
        return item.label();
    }

    @GraphQLField
    @GraphQLName("description")
    public String description() {
        return item.description();
    }

    @GraphQLField
    @GraphQLName("style")
    @GraphQLNonNull
    public String style() {
        return item.style();
    }

    @GraphQLField
    @GraphQLName("targetId")
    public String targetId() {
        return item.targetId();
    }

    @GraphQLField
    @GraphQLName("targetPath")
    public String targetPath() {
        return item.targetPath();
    }

    @GraphQLField
    @GraphQLName("url")
    public String url() {
        // Named url in the schema but reads the item's externalUrl.
        return item.externalUrl();
    }

    @GraphQLField
    @GraphQLName("newTab")
    @GraphQLNonNull
    public boolean newTab() {
        return item.newTab();
    }

    @GraphQLField
    @GraphQLName("current")
    @GraphQLNonNull
    public boolean current() {
        return item.current();
    }

    @GraphQLField
    @GraphQLName("inTrail")
    @GraphQLNonNull
    public boolean inTrail() {
        return item.inTrail();
    }

    @GraphQLField
    @GraphQLName("promotion")
    public GqlPromotion promotion() {
        // Null when the item carries no promotion; otherwise a new wrapper is made on each read.
        return item.promotion() == null ? null : new GqlPromotion(item.promotion());
    }

    @GraphQLField
    @GraphQLName("children")
    @GraphQLNonNull
    public List<GqlResolvedItem> children() {
        // Each child becomes its own GqlResolvedItem, so the recursion follows the resolved tree
        // down to its leaves.
        return item.children().stream().map(GqlResolvedItem::new).toList();
    }
}
