package org.selveno.community.contentgovernance.ai;

/**
 * The effective settings of one AI request: provider, key, endpoint, model and the caller's token cap.
 */
public record LlmSettings(String providerName, String apiKey, String baseUrl, String model, int maxTokens) {
}
