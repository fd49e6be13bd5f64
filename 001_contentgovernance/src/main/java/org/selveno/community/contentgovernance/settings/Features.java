package org.selveno.community.contentgovernance.settings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab-level feature switches of the content-governance module.
 *
 * <p>Each audit dashboard tab and each GEO sub-tab is its own feature. An id names a feature as
 * {@code section} (a whole dashboard tab) or {@code section.sub} (one tab, such as one audit
 * criterion): {@code audit}, {@code geo} and {@code compliance} are the sections. The ids listed
 * here are the ones the administration exposes; which of them are actually on is a per-site
 * choice, read by {@link SiteFeatures}.
 */
public final class Features {

    public static final String AUDIT = "audit";
    public static final String GEO = "geo";
    public static final String COMPLIANCE = "compliance";

    /** Every switchable tab, mapped to the order the administration shows them in. */
    public static final Map<String, List<String>> SECTIONS;

    static {
        // A LinkedHashMap keeps the insertion order, so the administration lists sections and tabs
        // in the order they are put here.
        Map<String, List<String>> sections = new LinkedHashMap<>();
        sections.put(AUDIT, List.of("accessibility", "seo", "vitals", "readability", "ecodesign",
                "links", "selveno", "ai"));
        sections.put(GEO, List.of("score", "crawler", "files", "schema", "citations"));
        // An empty tab list means the section can only be switched as a whole: no "compliance.x"
        // id is ever known.
        sections.put(COMPLIANCE, List.of());
        SECTIONS = Collections.unmodifiableMap(sections);
    }

    private Features() {
    }

    /** Whether the id names a switch this administration exposes. */
    public static boolean isKnown(String id) {
        if (id == null) {
            return false;
        }
        // Only the first dot splits the id, so "audit.seo.x" looks up the tab "seo.x" and is not
        // known.
        int dot = id.indexOf('.');
        if (dot < 0) {
            return SECTIONS.containsKey(id);
        }
        List<String> tabs = SECTIONS.get(id.substring(0, dot));
        return tabs != null && tabs.contains(id.substring(dot + 1));
    }

    /** The section an id belongs to: itself for a section, the part before the dot otherwise. */
    public static String sectionOf(String id) {
        // Unlike isKnown, this has no null check and throws on a null id.
        int dot = id.indexOf('.');
        return dot < 0 ? id : id.substring(0, dot);
    }
}
