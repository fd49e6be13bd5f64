package org.selveno.community.contentgovernance.ai;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A supported AI provider, looked up by name through {@link Providers}.
 */
public interface LlmProvider {

    /**
     * The provider's identifier in the configuration.
     */
    String name();

    /**
     * Its endpoint, used when the configuration sets no base URL.
     */
    String defaultBaseUrl();

    /**
     * True when images can be shown to the model.
     */
    default boolean supportsImages() {
        // Off unless a provider overrides it, so images are never sent to one that has not said it
        // takes them.
        return false;
    }

    /**
     * Sends one system + user exchange without images.
     */
    default Completion complete(String system, String user, LlmSettings settings)
            throws IOException, InterruptedException {
        // Delegates with an empty image list, so an implementation only has to write the
        // four-argument form.
        return complete(system, user, Collections.emptyList(), settings);
    }

    /**
     * Sends one system + user exchange with optional images.
     */
    Completion complete(String system, String user, List<LlmImage> images, LlmSettings settings)
            throws IOException, InterruptedException;
}
