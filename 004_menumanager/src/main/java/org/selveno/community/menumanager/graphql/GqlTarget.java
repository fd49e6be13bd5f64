/*
 * Immutable description of an item's target, set once through the package-private constructor and
 * only returned by its getters. uuid and the two booleans are non-null in the schema, while path,
 * title, fallbackTitle and nodeType may be null.
 */
package org.selveno.community.menumanager.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

@GraphQLName("MenuManagerTarget")
@GraphQLDescription("The page or node an item points to")
public class GqlTarget {

    private final String uuid;
    private final String path;
    private final String title;
    private final String fallbackTitle;
    private final String nodeType;
    private final boolean available;
    private final boolean inLive;

    /**
     * Five String parameters sit side by side, so swapping title and fallbackTitle, or path and
     * nodeType, still compiles; keep the declared order of uuid, path, title, fallbackTitle and
     * nodeType.
     */
    GqlTarget(String uuid, String path, String title, String fallbackTitle, String nodeType, boolean available,
            boolean inLive) {
        this.uuid = uuid;
        this.path = path;
        this.title = title;
        this.fallbackTitle = fallbackTitle;
        this.nodeType = nodeType;
        this.available = available;
        this.inLive = inLive;
    }

    @GraphQLField
    @GraphQLName("uuid")
    @GraphQLNonNull
    public String uuid() {
        return uuid;
    }

    @GraphQLField
    @GraphQLName("path")
    public String path() {
        return path;
    }

    @GraphQLField
    @GraphQLName("title")
    public String title() {
        return title;
    }

    @GraphQLField
    @GraphQLName("fallbackTitle")
    public String fallbackTitle() {
        return fallbackTitle;
    }

    @GraphQLField
    @GraphQLName("nodeType")
    public String nodeType() {
        return nodeType;
    }

    @GraphQLField
    @GraphQLName("available")
    @GraphQLNonNull
    public boolean available() {
        return available;
    }

    @GraphQLField
    @GraphQLName("inLive")
    @GraphQLNonNull
    public boolean inLive() {
        return inLive;
    }
}
