/*
 * Sends one system prompt, one user text and any images to a chat completions endpoint and turns
 * the JSON reply into a Completion. complete builds the request body from the LlmSettings, posts
 * it through one shared HttpClient with the key as a bearer token, and reads the first choice's
 * message text and the token usage. An HTTP status of 400 or more, and any reply that cannot be
 * parsed, both surface as IOException, so callers handle a single failure type. Providers
 * registers it under NAME.
 */
package org.selveno.community.contentgovernance.ai;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OpenAI-compatible chat completions API ({@code POST <baseUrl>/chat/completions}, bearer key).
 */
final class OpenAiProvider implements LlmProvider {

    /**
     * Providers lowercases the requested name before the lookup, so this key must stay lowercase
     * to be found.
     */
    static final String NAME = "openai";
    /**
     * Shared by every call; the 15-second limit covers connecting only, while the per-request
     * timeout set below bounds the wait for the answer.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String defaultBaseUrl() {
        return "https://api.openai.com/v1";
    }

    @Override
    public boolean supportsImages() {
        return true;
    }

    @Override
    public Completion complete(String system, String user, List<LlmImage> images, LlmSettings settings)
            throws IOException, InterruptedException {
        // The user text is the first content part and each image follows as an image_url part
        // holding a base64 data URL; with no images the content holds the text part alone.
        JSONArray content = new JSONArray().put(new JSONObject().put("type", "text").put("text", user));
        for (LlmImage image : images) {
            content.put(new JSONObject().put("type", "image_url").put("image_url",
                    new JSONObject().put("url", "data:" + image.mediaType() + ";base64," + image.base64())));
        }
        JSONObject body = new JSONObject().put("model", settings.model()).put("max_tokens", settings.maxTokens())
                .put("messages", new JSONArray()
                        .put(new JSONObject().put("role", "system").put("content", system))
                        .put(new JSONObject().put("role", "user").put("content", content)));
        // Drops one trailing slash so that both ".../v1/" and ".../v1" give
        // ".../v1/chat/completions".
        String base = settings.baseUrl().endsWith("/") ? settings.baseUrl().substring(0, settings.baseUrl().length() - 1)
                : settings.baseUrl();
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/chat/completions"))
                .timeout(Duration.ofSeconds(120))
                .header("Authorization", "Bearer " + settings.apiKey())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        // Only the status reaches the message; the body of an error reply is discarded.
        if (response.statusCode() >= 400) {
            throw new IOException("The AI provider answered HTTP " + response.statusCode());
        }
        try {
            JSONObject reply = new JSONObject(response.body());
            JSONObject usage = reply.optJSONObject("usage");
            // A missing choices array, first choice or message throws JSONException and becomes an
            // IOException; a missing or null content gives "", and a missing usage object reports
            // 0 tokens each way.
            return new Completion(reply.getJSONArray("choices").getJSONObject(0).getJSONObject("message").optString("content", ""),
                    usage == null ? 0 : usage.optInt("prompt_tokens"), usage == null ? 0 : usage.optInt("completion_tokens"));
        } catch (JSONException e) {
            // The parser's message and cause are kept so the unreadable part can be traced.
            throw new IOException("Unreadable answer from the AI provider: " + e.getMessage(), e);
        }
    }
}
