package org.selveno.community.contentgovernance.ai;

import java.util.Locale;
import java.util.Map;

/**
 * The supported AI providers, by the name {@code AI_PROVIDER} gives.
 */
public final class Providers {

    private static final Map<String, LlmProvider> BY_NAME = Map.of(OpenAiProvider.NAME, new OpenAiProvider());

    private Providers() {
    }

    /**
     * The provider of that name, in any case; null for an empty or unsupported name.
     */
    public static LlmProvider forName(String name) {
        return name == null ? null : BY_NAME.get(name.trim().toLowerCase(Locale.ROOT));
    }
}
