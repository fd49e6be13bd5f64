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
     * Returns the new menu id, the same id that update, duplicate, delete and save take.
     */
    String create(String siteKey, String menuName, String title) throws RepositoryException;

    /**
     * Renames / retitles an existing menu, identified by its id.
     */
    void update(String siteKey, String menuId, String menuName, String title)
            throws RepositoryException;

    /**
     * Duplicates an existing menu under {@code newName} and returns the new menu id.
     */
    String duplicate(String siteKey, String menuId, String newName) throws RepositoryException;

    /**
     * Unlike create and update, this takes no site key; the id alone identifies the menu.
     */
    void delete(String menuId) throws RepositoryException;

    /**
     * expectedVersion and expectedEtag carry the state the caller last read, so a save can be
     * checked against concurrent changes; problems surface as MenuException or
     * RepositoryException.
     */
    SaveOutcome save(String menuId, String content, long expectedVersion, String expectedEtag)
            throws MenuException, RepositoryException;
}
