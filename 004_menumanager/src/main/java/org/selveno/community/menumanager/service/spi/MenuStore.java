package org.selveno.community.menumanager.service.spi;

import javax.jcr.RepositoryException;

import org.selveno.community.menumanager.model.MenuException;
import org.selveno.community.menumanager.model.SaveOutcome;

/**
 * Internal store SPI for creating, updating, duplicating, deleting and saving menus.
 */
public interface MenuStore {

    /** Permission guarding menu management operations. */
    String PERMISSION = "manageMenus";

    /** Name of the container where menus are stored. */
    String CONTAINER = "menus";

    /**
     * Returns the new menu's path, the same path that update, duplicate, delete and save take.
     */
    String create(String siteKey, String title, String language) throws RepositoryException;

    /**
     * Renames / retitles an existing menu, identified by its path.
     */
    void update(String menuPath, String language, String title, String fallbackLanguage)
            throws RepositoryException;

    /**
     * Duplicates an existing menu with the title {@code title} and returns the new menu's path.
     */
    String duplicate(String menuPath, String title, String language) throws RepositoryException;

    /**
     * Unlike the others, this takes no language; the path alone identifies the menu.
     */
    void delete(String menuPath) throws RepositoryException;

    /**
     * expectedRevision carries the revision the caller last read, so a save can be
     * checked against concurrent changes; problems surface as MenuException or
     * RepositoryException.
     */
    SaveOutcome save(String menuPath, String language, long expectedRevision, String treeJson)
            throws MenuException, RepositoryException;
}
