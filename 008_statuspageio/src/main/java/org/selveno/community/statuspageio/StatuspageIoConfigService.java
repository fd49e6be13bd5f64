/*
 * Contract for reading the current configuration object and replacing its page identifier.
 */
package org.selveno.community.statuspageio;

public interface StatuspageIoConfigService {

    StatuspageIoConfig getConfig();
    void updatePageId(String pageId);
}
