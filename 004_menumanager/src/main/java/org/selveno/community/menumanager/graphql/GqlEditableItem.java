/*
 * GraphQL type MenuManagerEditableItem for one item in the editor's tree. EditableReader writes
 * the package-private fields directly, and the annotated accessors only return them. Fields marked
 * non-null are always set by that reader: style defaults to "default", invalidLanguages to an
 * empty list and children to a possibly empty list.
 */
package org.selveno.community.menumanager.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.List;

/** One menu item as the editor draws it. */
@GraphQLName("MenuManagerEditableItem")
@GraphQLDescription("A menu item as the Menus screen edits it")
public class GqlEditableItem {

    String id;
    String kind;
    String label;
    /**
     * Set only when the menu's effective fallback differs from the editing language; otherwise
     * null, like fallbackDescription and fallbackPromoTitle.
     */
    String fallbackLabel;
    String description;
    String fallbackDescription;
    String style;
    boolean includeSubpages;
    boolean newTab;
    String url;
    /**
     * Read from j:invalidLanguages as strings, empty when the property is absent.
     */
    List<String> invalidLanguages;
    /**
     * Filled only for PAGE and INTERNAL_LINK items. Its existence flags mark a reference that
     * cannot be read.
     */
    GqlTarget target;
    /**
     * Computed in a second pass after the whole tree is read. True only when a guest on live can
     * read the item and its target.
     */
    boolean publicAccess;
    String promoTitle;
    String fallbackPromoTitle;
    String promoText;
    String promoLinkLabel;
    String promoImageAlt;
    /**
     * Resolved the same way as target, and null when the item has no such reference.
     */
    GqlTarget promoImage;
    GqlTarget promoTarget;
    String promoUrl;
    /**
     * Built by the same recursive read, so nesting depth follows the stored node tree.
     */
    List<GqlEditableItem> children;

    @GraphQLField @GraphQLName("id") @GraphQLNonNull
    public String id() { return id; }

    @GraphQLField @GraphQLName("kind") @GraphQLNonNull
    public String kind() { return kind; }

    @GraphQLField @GraphQLName("label")
    public String label() { return label; }

    @GraphQLField @GraphQLName("fallbackLabel")
    public String fallbackLabel() { return fallbackLabel; }

    @GraphQLField @GraphQLName("description")
    public String description() { return description; }

    @GraphQLField @GraphQLName("fallbackDescription")
    public String fallbackDescription() { return fallbackDescription; }

    @GraphQLField @GraphQLName("style") @GraphQLNonNull
    public String style() { return style; }

    @GraphQLField @GraphQLName("includeSubpages") @GraphQLNonNull
    public boolean includeSubpages() { return includeSubpages; }

    @GraphQLField @GraphQLName("newTab") @GraphQLNonNull
    public boolean newTab() { return newTab; }

    @GraphQLField @GraphQLName("url")
    public String url() { return url; }

    @GraphQLField @GraphQLName("invalidLanguages") @GraphQLNonNull
    public List<String> invalidLanguages() { return invalidLanguages; }

    @GraphQLField @GraphQLName("target")
    public GqlTarget target() { return target; }

    @GraphQLField @GraphQLName("publicAccess") @GraphQLNonNull
    public boolean publicAccess() { return publicAccess; }

    @GraphQLField @GraphQLName("promoTitle")
    public String promoTitle() { return promoTitle; }

    @GraphQLField @GraphQLName("fallbackPromoTitle")
    public String fallbackPromoTitle() { return fallbackPromoTitle; }

    @GraphQLField @GraphQLName("promoText")
    public String promoText() { return promoText; }

    @GraphQLField @GraphQLName("promoLinkLabel")
    public String promoLinkLabel() { return promoLinkLabel; }

    @GraphQLField @GraphQLName("promoImageAlt")
    public String promoImageAlt() { return promoImageAlt; }

    @GraphQLField @GraphQLName("promoImage")
    public GqlTarget promoImage() { return promoImage; }

    @GraphQLField @GraphQLName("promoTarget")
    public GqlTarget promoTarget() { return promoTarget; }

    @GraphQLField @GraphQLName("promoUrl")
    public String promoUrl() { return promoUrl; }

    @GraphQLField @GraphQLName("children") @GraphQLNonNull
    public List<GqlEditableItem> children() { return children; }
}
