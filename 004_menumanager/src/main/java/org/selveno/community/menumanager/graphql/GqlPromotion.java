/*
 * Read-only GraphQL view over a Promotion: each field reads the wrapped object again on every
 * request, and this class keeps no copy of its own. GqlResolvedItem creates one only when its item
 * has a promotion, so the wrapped value is not null there.
 */
package org.selveno.community.menumanager.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.community.menumanager.model.Promotion;

@GraphQLName("MenuManagerPromotion")
@GraphQLDescription("A top-level item's promotion (mega menu), as the caller may see it")
public class GqlPromotion {

    private final Promotion promotion;

    GqlPromotion(Promotion promotion) {
        this.promotion = promotion;
    }

    /**
     * The only field declared non-null; the other seven come back null whenever the Promotion
     * returns null for them.
     */
    @GraphQLField
    @GraphQLName("title")
    @GraphQLNonNull
    public String title() {
        return promotion.title();
    }

    @GraphQLField
    @GraphQLName("text")
    public String text() {
        return promotion.text();
    }

    @GraphQLField
    @GraphQLName("imageId")
    public String imageId() {
        return promotion.imageId();
    }

    @GraphQLField
    @GraphQLName("imageAlt")
    public String imageAlt() {
        return promotion.imageAlt();
    }

    @GraphQLField
    @GraphQLName("linkLabel")
    public String linkLabel() {
        return promotion.linkLabel();
    }

    @GraphQLField
    @GraphQLName("targetId")
    public String targetId() {
        return promotion.targetId();
    }

    @GraphQLField
    @GraphQLName("targetPath")
    public String targetPath() {
        return promotion.targetPath();
    }

    @GraphQLField
    @GraphQLName("url")
    public String url() {
        return promotion.url();
    }
}
