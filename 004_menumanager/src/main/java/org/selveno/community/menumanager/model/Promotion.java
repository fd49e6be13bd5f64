package org.selveno.community.menumanager.model;

/**
 * Promotional panel. The image is given as a node identifier.
 *
 * @param url only populated when there is no internal target
 */
public record Promotion(String title,
                        String text,
                        String imageId,
                        String imageAlt,
                        String linkLabel,
                        String targetId,
                        String targetPath,
                        String url) {
}
