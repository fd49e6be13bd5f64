package org.selveno.community.menumanager.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.List;

/** A menu as the editor draws it: the tree plus what only the editor needs. */
@GraphQLName("MenuManagerEditableMenu")
@GraphQLDescription("A menu as the Menus screen edits it")
public class GqlEditableMenu {

    /**
     * Identifier in the default workspace; items are looked up by the same identifiers in every
     * language session.
     */
    String uuid;
    String path;
    String title;
    /** in the fallback language, for the placeholder; null when it is the editing one. */
    String fallbackTitle;
    /** null when inheriting the site's default. */
    String fallbackLanguage;
    /** The site's default when none is set: a menu always has one. */
    String effectiveFallbackLanguage;
    /** The menu's save counter: a save is refused when it changed since the editor opened the menu. */
    long revision;
    /**
     * Site default first, then the other languages in sorted order.
     */
    List<String> siteLanguages;
    /**
     * Top-level items in repository order, each holding its own children.
     */
    List<GqlEditableItem> items;

    @GraphQLField @GraphQLName("uuid") @GraphQLNonNull
    public String uuid() { return uuid; }

    @GraphQLField @GraphQLName("path") @GraphQLNonNull
    public String path() { return path; }

    @GraphQLField @GraphQLName("title")
    public String title() { return title; }

    @GraphQLField @GraphQLName("fallbackTitle")
    public String fallbackTitle() { return fallbackTitle; }

    @GraphQLField @GraphQLName("fallbackLanguage")
    public String fallbackLanguage() { return fallbackLanguage; }

    @GraphQLField @GraphQLName("effectiveFallbackLanguage") @GraphQLNonNull
    public String effectiveFallbackLanguage() { return effectiveFallbackLanguage; }

    @GraphQLField @GraphQLName("revision") @GraphQLNonNull
    public long revision() { return revision; }

    @GraphQLField @GraphQLName("siteLanguages") @GraphQLNonNull
    public List<String> siteLanguages() { return siteLanguages; }

    @GraphQLField @GraphQLName("items") @GraphQLNonNull
    public List<GqlEditableItem> items() { return items; }
}
