package org.selveno.community.menumanager.service.spi;

import java.util.Optional;

import javax.jcr.RepositoryException;

import org.selveno.community.menumanager.model.ResolvedMenu;

/**
 * Internal resolver SPI. Resolves a menu tree for a current page and depth.
 */
public interface MenuResolver {

    /** Maximum supported hierarchy depth. */
    int MAX_DEPTH = 3;

    /**
     * Resolves the menu for the page at currentPath in the given workspace and language, with
     * maxDepth bounded by MAX_DEPTH; an empty Optional means no menu resolved.
     */
    Optional<ResolvedMenu> resolve(String menuIdOrPath, String workspace,
                                   String language, String currentPath, int maxDepth)
            throws RepositoryException;
}
