package org.selveno.community.statuspageio;

/**
 * The Statuspage.io settings; the page id is the value that {@link StatuspageIoConfigService#updatePageId} sets.
 */
public record StatuspageIoConfig(String pageId) {
}
