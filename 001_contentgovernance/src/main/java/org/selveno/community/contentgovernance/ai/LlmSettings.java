package org.selveno.community.contentgovernance.ai;

/**
 * The effective settings of one AI request: provider, key, endpoint, model and the caller's token cap.
 */
public record LlmSettings(String providerName, String apiKey, String baseUrl, String model, int maxTokens) {

    @Override
    public String toString() {
        // The API key is never shown.
        return "LlmSettings[provider=" + providerName + ", baseUrl=" + baseUrl + ", model=" + model
                + ", maxTokens=" + maxTokens + ", apiKey=" + (apiKey == null || apiKey.isEmpty() ? "" : "***") + "]";
    }
}
