package org.selveno.community.contentgovernance.audit.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-tab issue counts derived from a full audit results object.
 *
 * @param counts issue counts, keyed by tab, in display order
 * @param total the sum of counts across the tabs
 * @param seriousAccessibility critical + serious accessibility violations, -1 when unknown
 */
public record AuditSummary(Map<String, Integer> counts, int total, int seriousAccessibility) {

    /**
     * Impacts counted in seriousAccessibility; any other or missing impact is left out.
     */
    private static final Set<String> SERIOUS = Set.of("critical", "serious");

    private static final String SERIOUS_KEY = "seriousAccessibility";

    /**
     * Tabs and the JSON key holding their issues in the results object, in display order.
     * Accessibility counts its violations, the other tabs their recommendations.
     */
    public static final Map<String, String> TAB_RESULTS;

    static {
        // Insertion order is the display order of the tabs and of the counts map built from it.
        Map<String, String> tabs = new LinkedHashMap<>();
        tabs.put("accessibility", "a11y");
        tabs.put("seo", "seo");
        tabs.put("vitals", "vitals");
        tabs.put("readability", "readability");
        tabs.put("ecodesign", "ecodesign");
        tabs.put("links", "links");
        tabs.put("selveno", "selveno");
        TAB_RESULTS = Collections.unmodifiableMap(tabs);
    }

    /**
     * Derives the per-tab counts from a full results object.
     *
     * @param results the audit results
     * @return the summary of the results
     */
    public static AuditSummary of(JSONObject results) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        int total = 0;
        int serious = 0;
        var a11y = results.optJSONObject("a11y");
        var violations = a11y == null ? null : a11y.optJSONArray("violations");
        // A missing a11y object or violations array leaves serious at 0, not -1; -1 only comes
        // from fromJson.
        for (int i = 0; violations != null && i < violations.length(); i++) {
            var violation = violations.optJSONObject(i);
            // Non-object entries are skipped, so the serious count can be lower than the
            // accessibility tab count.
            if (violation != null && SERIOUS.contains(violation.optString("impact"))) {
                serious++;
            }
        }
        for (var tab : TAB_RESULTS.entrySet()) {
            var result = results.optJSONObject(tab.getValue());
            // A tab absent from the results gets no entry at all, unlike a tab present without
            // issues, which counts 0.
            if (result != null) {
                var issues = result.optJSONArray(
                        "accessibility".equals(tab.getKey()) ? "violations" : "recommendations");
                int count = issues == null ? 0 : issues.length();
                counts.put(tab.getKey(), count);
                total += count;
            }
        }
        return new AuditSummary(Collections.unmodifiableMap(counts), total, serious);
    }

    /**
     * Serializes this summary to its persistence format.
     *
     * @return the JSON representation
     */
    public String toJson() {
        return new JSONObject()
                .put("counts", new JSONObject(counts))
                .put("total", total)
                .put(SERIOUS_KEY, seriousAccessibility)
                .toString();
    }

    /**
     * Restores a summary from the persistence format, keeping only the known tabs.
     *
     * @param json the persisted JSON representation
     * @return the summary
     */
    public static AuditSummary fromJson(String json) {
        // A missing or empty summary yields no counts, a total of 0 and an unknown serious count.
        if (json == null || json.isEmpty()) {
            return new AuditSummary(Map.of(), 0, -1);
        }
        var object = new JSONObject(json);
        var stored = object.optJSONObject("counts");
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (stored != null) {
            // Iterating the known tabs, not the stored keys, drops retired tabs and restores
            // display order.
            for (String tab : TAB_RESULTS.keySet()) {
                if (stored.has(tab)) {
                    counts.put(tab, stored.optInt(tab));
                }
            }
        }
        // The stored total is kept as is, not recomputed, so it can differ from the sum of the
        // filtered counts.
        return new AuditSummary(Collections.unmodifiableMap(counts),
                object.optInt("total"), object.optInt(SERIOUS_KEY, -1));
    }
}
