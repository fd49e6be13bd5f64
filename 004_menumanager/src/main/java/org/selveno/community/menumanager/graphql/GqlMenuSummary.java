/*
 * Immutable row of the menus list: GqlMenuManagerQuery.menus sets all five values once through the
 * package-private constructor, and the getters only return them.
 */
package org.selveno.community.menumanager.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

@GraphQLName("MenuManagerMenu")
@GraphQLDescription("A menu of a site")
public class GqlMenuSummary {

    private final String uuid;
    private final String path;
    private final String title;
    /**
     * Counts items at every depth below the menu, as GqlMenuManagerQuery.count tallies them, not
     * just the top level.
     */
    private final int itemCount;
    private final long revision;

    /**
     * uuid, path and title are all Strings, so swapped arguments still compile; the caller passes
     * the identifier, the path, and then the title or node name.
     */
    GqlMenuSummary(String uuid, String path, String title, int itemCount, long revision) {
        this.uuid = uuid;
        this.path = path;
        this.title = title;
        this.itemCount = itemCount;
        this.revision = revision;
    }

    @GraphQLField
    @GraphQLName("uuid")
    @GraphQLNonNull
    public String uuid() {
        return uuid;
    }

    @GraphQLField
    @GraphQLName("path")
    @GraphQLNonNull
    public String path() {
        return path;
    }

    @GraphQLField
    @GraphQLName("title")
    @GraphQLNonNull
    public String title() {
        return title;
    }

    @GraphQLField
    @GraphQLName("itemCount")
    @GraphQLNonNull
    public int itemCount() {
        return itemCount;
    }

    @GraphQLField
    @GraphQLName("revision")
    @GraphQLNonNull
    public long revision() {
        return revision;
    }
}
