/*
 * Answers the read fields of the menuManager query from the content repository. menus and
 * editableMenu go through MenuAccess first, which refuses guests, malformed inputs and callers
 * without MenuStore.PERMISSION, and then read with the caller's default-workspace session.
 * resolvedMenu only validates the language, chooses the workspace and delegates to the injected
 * MenuResolver. Repository errors are logged and turned into a DataFetchingException with a fixed
 * message.
 */
package org.selveno.community.menumanager.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.jcr.RepositoryException;

import org.selveno.community.menumanager.model.MenuItemKind;
import org.selveno.community.menumanager.service.spi.MenuResolver;
import org.selveno.community.menumanager.service.spi.MenuStore;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.osgi.annotations.GraphQLOsgiService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.utils.LanguageCodeConverters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Menu Manager queries: a site's menus for the Menus screen, a menu to edit, and a menu
 * resolved for the caller.
 */
@GraphQLName("MenuManagerQuery")
@GraphQLDescription("Menu Manager queries")
public class GqlMenuManagerQuery {

    private static final Logger logger = LoggerFactory.getLogger(GqlMenuManagerQuery.class);

    /**
     * OSGi service injected through the GraphQL provider; only resolvedMenu uses it.
     */
    @Inject @GraphQLOsgiService private MenuResolver resolver;

    @GraphQLField
    @GraphQLName("menus")
    @GraphQLNonNull
    @GraphQLDescription("The menus of a site, in order; needs the manageMenus permission")
    public List<GqlMenuSummary> menus(
            @GraphQLName("siteKey") @GraphQLNonNull @GraphQLDescription("Key of the site") String siteKey,
            @GraphQLName("language") @GraphQLNonNull @GraphQLDescription("Language of the titles")
                    String language) {
        // Runs before any read and throws Permission denied for a missing site as well as a
        // forbidden one.
        JCRSiteNode site = MenuAccess.site(siteKey);
        // Called only so that an invalid code throws; its return value is unused.
        MenuAccess.language(language);
        List<GqlMenuSummary> out = new ArrayList<>();
        try {
            Locale locale = LanguageCodeConverters.languageCodeToLocale(language);
            // The site's default language becomes the session's fallback locale for the localized
            // reads below.
            Locale fallback = LanguageCodeConverters.languageCodeToLocale(site.getDefaultLanguage());
            JCRNodeWrapper siteNode =
                    JCRSessionFactory.getInstance()
                            .getCurrentUserSession("default", locale, fallback)
                            .getNode(site.getPath());
            // A site with no menu container yet has no menus, so an empty list is returned instead
            // of an error.
            if (!siteNode.hasNode(MenuStore.CONTAINER)) {
                return out;
            }
            // The list keeps the repository's child order, and child nodes that are not mnu:menu
            // are skipped.
            for (JCRNodeWrapper menu : siteNode.getNode(MenuStore.CONTAINER).getNodes()) {
                if (!menu.isNodeType("mnu:menu")) {
                    continue;
                }
                String title = EditableReader.text(menu, "jcr:title");
                // Zero when the menu has no revision property.
                long revision =
                        menu.hasProperty("revision") ? menu.getProperty("revision").getLong() : 0;
                // The node name stands in for a missing title, which keeps the non-null title
                // field filled.
                out.add(
                        new GqlMenuSummary(
                                menu.getIdentifier(),
                                menu.getPath(),
                                title != null ? title : menu.getName(),
                                count(menu),
                                revision));
            }
            return out;
        } catch (RepositoryException e) {
            // Only the exception text is logged, and the caller sees a fixed message without
            // repository details.
            logger.warn("could not list the menus of {}: {}", siteKey, e.toString());
            throw new DataFetchingException("The menus could not be read");
        }
    }

    @GraphQLField
    @GraphQLName("editableMenu")
    @GraphQLNonNull
    @GraphQLDescription("A menu as the Menus screen edits it in one language; needs the manageMenus permission")
    public GqlEditableMenu editableMenu(
            @GraphQLName("path") @GraphQLNonNull @GraphQLDescription("Path of the menu") String path,
            @GraphQLName("language") @GraphQLNonNull @GraphQLDescription("The edited language") String language) {
        // Runs before the language check, so a refused path reports Permission denied even when
        // the language is also invalid.
        JCRNodeWrapper menu = MenuAccess.menu(path);
        try {
            return EditableReader.read(menu, MenuAccess.language(language));
        } catch (RepositoryException e) {
            logger.warn("could not read the menu {}: {}", path, e.toString());
            throw new DataFetchingException("The menu could not be read");
        }
    }

    @GraphQLField
    @GraphQLName("resolvedMenu")
    @GraphQLDescription("A menu as the caller may see it in one language: unreadable items and"
            + " targets left out, labels fallen back")
    public GqlResolvedMenu resolvedMenu(
            @GraphQLName("menu") @GraphQLNonNull @GraphQLDescription("Identifier or path of the menu") String menu,
            @GraphQLName("language") @GraphQLNonNull @GraphQLDescription("The language to resolve") String language,
            @GraphQLName("workspace") @GraphQLDescription("EDIT or LIVE; LIVE when absent") String workspace,
            @GraphQLName("currentPath") @GraphQLDescription("Path of the page being rendered") String currentPath,
            @GraphQLName("maxDepth") @GraphQLDescription("Levels to return, 1 to 3; 3 when absent")
                    Integer maxDepth) {
        // Only the exact string EDIT selects the default workspace; null, LIVE, edit or any other
        // value resolves against live.
        String ws = "EDIT".equals(workspace) ? "default" : "live";
        try {
            // The language is checked while the arguments are built, so a bad code throws before
            // the resolver runs. A null maxDepth becomes MenuResolver.MAX_DEPTH, and other values
            // pass through unchecked here. An empty result becomes null, which this nullable field
            // allows.
            return resolver
                    .resolve(
                            menu,
                            ws,
                            MenuAccess.language(language),
                            currentPath,
                            maxDepth == null ? MenuResolver.MAX_DEPTH : maxDepth)
                    .map(GqlResolvedMenu::new)
                    .orElse(null);
        } catch (RepositoryException e) {
            logger.warn("could not resolve the menu {}: {}", menu, e.toString());
            throw new DataFetchingException("The menu could not be read");
        }
    }

    /**
     * Counts item nodes at every depth: each child whose primary type maps to a MenuItemKind adds
     * one plus its own count, and any other child is skipped along with everything under it. For
     * example, items A and B with three sub-items under A give (1 + 3) + (1 + 0) = 5.
     */
    static int count(JCRNodeWrapper parent) throws RepositoryException {
        int n = 0;
        for (JCRNodeWrapper child : parent.getNodes()) {
            if (MenuItemKind.fromNodeType(child.getPrimaryNodeTypeName()).isPresent()) {
                n += 1 + count(child);
            }
        }
        return n;
    }
}
