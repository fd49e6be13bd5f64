/*
 * GraphQL mutations that create, update, copy, delete and save menus. Each resolves the site or
 * menu through MenuAccess first, then validates input, with titles going through title(). It
 * delegates the change to the injected MenuStore and logs the acting user. Repository failures
 * become one generic DataFetchingException through failed(). saveMenu also turns a MenuException
 * into an error carrying the exception's code.
 */
package org.selveno.community.menumanager.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import javax.inject.Inject;
import javax.jcr.RepositoryException;

import org.selveno.community.menumanager.model.MenuException;
import org.selveno.community.menumanager.model.SaveOutcome;
import org.selveno.community.menumanager.service.spi.MenuStore;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.osgi.annotations.GraphQLOsgiService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Menu mutations. Each one resolves the site or menu through {@link MenuAccess}
 * before handing the change to the store.
 */
@GraphQLName("MenuManagerMutation")
@GraphQLDescription("Menu Manager mutations")
public class GqlMenuManagerMutation {
    private static final Logger logger = LoggerFactory.getLogger(GqlMenuManagerMutation.class);

    /**
     * Applied after trimming. Titles that are empty or longer than 200 characters are refused.
     */
    private static final int MAX_TITLE = 200;

    /**
     * Provided as an OSGi service; every mutation depends on it.
     */
    @Inject
    @GraphQLOsgiService
    private MenuStore store;

    @GraphQLField @GraphQLName("createMenu") @GraphQLNonNull
    @GraphQLDescription("Creates an empty menu at the end of the site's menus")
    public GqlMenuSummary createMenu(
            @GraphQLName("siteKey") @GraphQLNonNull @GraphQLDescription("Key of the site") String siteKey,
            @GraphQLName("title") @GraphQLNonNull @GraphQLDescription("Title of the menu") String title,
            @GraphQLName("language") @GraphQLNonNull @GraphQLDescription("Language of the title") String language) {
        // The site is resolved before the title is checked or anything is stored.
        MenuAccess.site(siteKey);
        String clean = title(title);
        try {
            String path = store.create(siteKey, clean, MenuAccess.language(language));
            logger.info("menu {} created by {}", path, user());
            JCRNodeWrapper menu = MenuAccess.menu(path);
            // The summary uses the cleaned title rather than re-reading it from the new node.
            return new GqlMenuSummary(menu.getIdentifier(), path, clean, 0, 0L);
        } catch (RepositoryException e) {
            throw failed("create a menu on " + siteKey, e);
        }
    }

    @GraphQLField @GraphQLName("updateMenu") @GraphQLNonNull
    @GraphQLDescription("Changes a menu's title and fallback language")
    public boolean updateMenu(
            @GraphQLName("path") @GraphQLNonNull @GraphQLDescription("Path of the menu") String path,
            @GraphQLName("language") @GraphQLNonNull @GraphQLDescription("Language of the title") String language,
            @GraphQLName("title") @GraphQLDescription("New title; kept when absent") String title,
            @GraphQLName("fallbackLanguage") @GraphQLDescription("Fallback language; empty for the site's default, kept when absent") String fallbackLanguage) {
        JCRNodeWrapper menu = MenuAccess.menu(path);
        try {
            // An empty fallbackLanguage skips the check, meaning the site default. A non-empty one
            // is normalized through MenuAccess.language and must be among the site's languages.
            if (fallbackLanguage != null && !fallbackLanguage.isEmpty()
                    && !menu.getResolveSite().getLanguages().contains(MenuAccess.language(fallbackLanguage))) {
                // Unchecked, so the catch below lets it through unchanged to the caller.
                throw new DataFetchingException("Unknown language");
            }
            // A null title is passed through so the store keeps the current one. The fallback
            // value goes on as received, including an empty string.
            store.update(path, MenuAccess.language(language), title == null ? null : title(title), fallbackLanguage);
            logger.info("menu {} renamed or its fallback changed by {}", path, user());
            return true;
        } catch (RepositoryException e) {
            throw failed("update " + path, e);
        }
    }

    @GraphQLField @GraphQLName("duplicateMenu") @GraphQLNonNull
    @GraphQLDescription("Copies a menu with all its items and translations")
    public GqlMenuSummary duplicateMenu(
            @GraphQLName("path") @GraphQLNonNull @GraphQLDescription("Path of the menu to copy") String path,
            @GraphQLName("title") @GraphQLNonNull @GraphQLDescription("Title of the copy") String title,
            @GraphQLName("language") @GraphQLNonNull @GraphQLDescription("Language of the title") String language) {
        MenuAccess.menu(path);
        String clean = title(title);
        try {
            String copy = store.duplicate(path, clean, MenuAccess.language(language));
            logger.info("menu {} copied to {} by {}", path, copy, user());
            JCRNodeWrapper menu = MenuAccess.menu(copy);
            // The item count comes from counting the copy's nodes, since duplication copies all
            // items.
            return new GqlMenuSummary(menu.getIdentifier(), copy, clean, GqlMenuManagerQuery.count(menu), 0L);
        } catch (RepositoryException e) {
            throw failed("copy " + path, e);
        }
    }

    @GraphQLField @GraphQLName("deleteMenu") @GraphQLNonNull
    @GraphQLDescription("Removes a menu from the default workspace; publish the site's menus to remove it from live")
    public boolean deleteMenu(
            @GraphQLName("path") @GraphQLNonNull @GraphQLDescription("Path of the menu") String path) {
        MenuAccess.menu(path);
        try {
            store.delete(path);
            logger.info("menu {} deleted by {}", path, user());
            return true;
        } catch (RepositoryException e) {
            throw failed("delete " + path, e);
        }
    }

    @GraphQLField @GraphQLName("saveMenu") @GraphQLNonNull
    @GraphQLDescription("Replaces a menu's items with a tree in one save; refused when the menu changed since the given revision")
    public GqlSaveResult saveMenu(
            @GraphQLName("path") @GraphQLNonNull @GraphQLDescription("Path of the menu") String path,
            @GraphQLName("language") @GraphQLNonNull @GraphQLDescription("Language of the labels") String language,
            @GraphQLName("revision") @GraphQLNonNull @GraphQLDescription("The revision the editor opened") Long revision,
            @GraphQLName("tree") @GraphQLNonNull @GraphQLDescription("The menu's items as JSON") String tree) {
        // The menu is resolved before the JSON tree reaches the store.
        MenuAccess.menu(path);
        try {
            SaveOutcome outcome = store.save(path, MenuAccess.language(language), revision, tree);
            logger.info("menu {} saved by {} (revision {}, {} items)", path, user(),
                    outcome.revision(), outcome.itemCount());
            return new GqlSaveResult(outcome.revision(), outcome.itemCount());
        } catch (MenuException e) {
            logger.debug("menu {} not saved: {}", path, e.getMessage());
            throw new DataFetchingException(e.code());
        } catch (RepositoryException e) {
            throw failed("save " + path, e);
        }
    }

    /**
     * Trims, then bounds the result. "  Main  " becomes "Main", while null, an empty or blank
     * title, or 201 characters all fail with the TOO_LONG code.
     */
    private static String title(String title) {
        String clean = title == null ? "" : title.trim();
        if (clean.isEmpty() || clean.length() > MAX_TITLE) {
            throw new DataFetchingException(MenuException.TOO_LONG);
        }
        return clean;
    }

    // logs the cause and returns a generic error to the caller
    private static DataFetchingException failed(String what, RepositoryException e) {
        // The cause is kept only in the log. Every operation returns the same generic message to
        // the client.
        logger.warn("could not {} (user {}): {}", what, user(), e.toString());
        return new DataFetchingException("The menu could not be saved");
    }

    private static String user() {
        // Falls back to "?" when no user is bound to the current thread.
        return JCRSessionFactory.getInstance().getCurrentUser() == null ? "?"
                : JCRSessionFactory.getInstance().getCurrentUser().getName();
    }
}
