package org.selveno.community.contentgovernance.compliance.model;

import java.util.Locale;

/**
 * How a glossary term is matched against text.
 */
public enum MatchMode {

    /** Whole word. */
    WORD,

    /** Prefix of a word. */
    PREFIX,

    /** Anywhere, including inside a word. */
    ANYWHERE;

    /** Parses the `matchMode` property of a glossary term, defaulting to {@link #WORD} for a
        missing or unknown value. */
    public static MatchMode fromValue(String value) {
        // A null matchMode property means the term was stored without one, so it falls back to
        // whole-word matching.
        if (value == null) {
            return WORD;
        }
        try {
            // Casing and surrounding spaces are ignored, so " prefix " still maps to PREFIX.
            return MatchMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // An unrecognised value falls back to whole-word matching instead of failing the whole
            // glossary read.
            return WORD;
        }
    }
}
