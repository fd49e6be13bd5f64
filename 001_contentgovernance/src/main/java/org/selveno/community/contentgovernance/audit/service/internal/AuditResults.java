package org.selveno.community.contentgovernance.audit.service.internal;

import java.util.Collection;

import org.selveno.community.contentgovernance.audit.model.AuditSummary;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates the audit results posted by a page.
 */
public final class AuditResults {

    /** The maximal accepted raw results size, in characters. */
    public static final int MAX_CHARS = 1_000_000;

    private static final String PAGE_KEY = "page";

    private AuditResults() {
    }

    /**
     * Validates the posted results and trims them to the known tab objects and the page object.
     *
     * @param json the raw JSON submitted by the page
     * @return the filtered results object
     * @throws IllegalArgumentException when the results are missing, too large, not JSON or empty
     */
    public static JSONObject parse(String json) {
        // Every failure is an IllegalArgumentException with a short message, so callers handle one
        // exception type.
        if (json == null || json.isEmpty()) {
            throw new IllegalArgumentException("No results");
        }
        // The length check runs before parsing, so oversized input is never parsed.
        if (json.length() > MAX_CHARS) {
            throw new IllegalArgumentException("The results are too large");
        }
        JSONObject sent;
        try {
            sent = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("The results are not a JSON object");
        }
        var kept = new JSONObject();
        // Only tab keys holding JSON objects are copied; other keys, and tabs sent as non-objects,
        // are dropped.
        copyObjects(sent, kept, AuditSummary.TAB_RESULTS.values());
        // Results without any tab would yield an empty summary with a total of 0, so they are
        // refused.
        if (kept.isEmpty()) {
            throw new IllegalArgumentException("The results hold no tab");
        }
        // The page object is optional and kept only alongside at least one tab.
        var page = sent.optJSONObject(PAGE_KEY);
        if (page != null) {
            kept.put(PAGE_KEY, page);
        }
        return kept;
    }

    private static void copyObjects(JSONObject from, JSONObject to, Collection<String> keys) {
        for (String key : keys) {
            var value = from.optJSONObject(key);
            if (value != null) {
                to.put(key, value);
            }
        }
    }
}
