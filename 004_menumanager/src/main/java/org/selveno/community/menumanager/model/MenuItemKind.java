package org.selveno.community.menumanager.model;

import java.util.Arrays;
import java.util.Optional;

/**
 * The four item kinds the manager supports. {@link #id} is the string identifier of the kind;
 * {@link #nodeType} is the JCR primary type of the stored node.
 */
public enum MenuItemKind {
    PAGE("page", "mnu:pageItem"),
    SECTION("section", "mnu:sectionItem"),
    INTERNAL_LINK("internalLink", "mnu:internalLinkItem"),
    EXTERNAL_LINK("externalLink", "mnu:externalLinkItem");

    private final String id;
    private final String nodeType;

    MenuItemKind(String id, String nodeType) {
        this.id = id;
        this.nodeType = nodeType;
    }

    public String id() {
        return id;
    }

    public String nodeType() {
        return nodeType;
    }

    /**
     * Exact, case-sensitive match on the kind identifier; empty for null or an unknown id, never
     * an exception.
     */
    public static Optional<MenuItemKind> fromId(String id) {
        return Arrays.stream(values()).filter(k -> k.id.equals(id)).findFirst();
    }

    /**
     * Maps a stored node's primary type back to its kind; empty for any other type, which the
     * resolver treats as "not a menu item" and skips.
     */
    public static Optional<MenuItemKind> fromNodeType(String nodeType) {
        return Arrays.stream(values()).filter(k -> k.nodeType.equals(nodeType)).findFirst();
    }
}
