package org.selveno.community.menumanager.model;

import java.util.List;

/**
 * One resolved menu item.
 *
 * @param id          stable item-node identifier (never derived from the label)
 * @param description link description, distinct from the label
 * @param style       the raw item style
 * @param targetId    targeted node identifier
 * @param externalUrl present only when the target is external
 * @param newTab      hint to open in a new window
 * @param current     the request is on the target page (aria-current)
 * @param inTrail     the request path lies below the targeted page
 * @param children    the immediate children
 * @param promotion   the item's promotion, populated at depth 1 only
 */
public record ResolvedItem(String id,
                           MenuItemKind kind,
                           String label,
                           String description,
                           String style,
                           String targetId,
                           String targetPath,
                           String externalUrl,
                           boolean newTab,
                           boolean current,
                           boolean inTrail,
                           List<ResolvedItem> children,
                           Promotion promotion) {

    /**
     * Copies the list so the record cannot be changed through the caller's list afterwards; a null
     * children list throws here, so callers pass an empty list instead.
     */
    public ResolvedItem {
        children = List.copyOf(children);
    }
}
