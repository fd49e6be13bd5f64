package org.selveno.community.menumanager.model;

import java.util.List;

/**
 * The DTO served to the front end.
 *
 * @param dependencies every path whose change must flush the caches that serve it
 */
public record ResolvedMenu(String id,
                           String path,
                           String title,
                           String language,
                           List<ResolvedItem> items,
                           List<String> dependencies) {

    /**
     * Same defensive copy for both lists; neither may be null or contain null elements.
     */
    public ResolvedMenu {
        items = List.copyOf(items);
        dependencies = List.copyOf(dependencies);
    }
}
