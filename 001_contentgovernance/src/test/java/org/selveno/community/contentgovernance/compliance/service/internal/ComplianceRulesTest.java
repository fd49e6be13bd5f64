/*
 * Unit tests that need no host. They cover how TermMatcher finds a single term under each
 * MatchMode, how PlainText reduces HTML to visible text, and which inputs AuditResults.parse
 * rejects or trims.
 */
package org.selveno.community.contentgovernance.compliance.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.selveno.community.contentgovernance.audit.service.internal.AuditResults;
import org.selveno.community.contentgovernance.compliance.model.GlossaryTerm;
import org.selveno.community.contentgovernance.compliance.model.MatchMode;

class ComplianceRulesTest {

    /**
     * Builds a matcher from this one term alone and returns its matches in text.
     */
    private static List<TermMatcher.Match> find(String term, MatchMode mode, String text) {
        return new TermMatcher(List.of(new GlossaryTerm(term, mode, null, null, "/t", "/g"))).find(text);
    }

    @Test
    void termMatching() {
        // Case is folded even for the capital ẞ, so "STRAẞE" matches "Straße".
        assertEquals(1, find("Straße", MatchMode.WORD, "Die STRAẞE ist lang").size());
        // Accents are ignored, so "cafe" finds "Café"; WORD needs whole words, PREFIX accepts a
        // word starting with the term, and ANYWHERE matches inside a word.
        assertEquals(1, find("cafe", MatchMode.WORD, "Un Café, merci").size());
        assertEquals(0, find("cafe", MatchMode.WORD, "cafeteria").size());
        assertEquals(1, find("cafe", MatchMode.PREFIX, "cafeteria").size());
        assertEquals(1, find("fet", MatchMode.ANYWHERE, "cafeteria").size());
    }

    @Test
    void plainTextOfHtml() {
        // Tags are stripped and script bodies removed, while İ, whose lowercase form is longer,
        // comes through unchanged.
        assertEquals("İİİİbold after", PlainText.fromHtml("İİİİ<b>bold</b> <script>alert(1)</script>after"));
        // Entities are decoded, comments and style bodies removed, and the closing paragraph tag
        // leaves a space between a and b.
        assertEquals("a b <c> d", PlainText.fromHtml("a<p>b</p>&lt;c&gt;<!-- x --> <STYLE>p{}</STYLE>d"));
    }

    @Test
    void auditResults() {
        // An empty string and a JSON array are both refused, each with its own message.
        for (String[] bad : new String[][] {{"", "No results"}, {"[1]", "The results are not a JSON object"}}) {
            assertEquals(bad[1], assertThrows(IllegalArgumentException.class, () -> AuditResults.parse(bad[0])).getMessage());
        }
        // Unknown top-level keys are dropped and known tabs kept.
        assertEquals("{\"seo\":{}}", AuditResults.parse("{\"seo\":{},\"extra\":1}").toString());
    }
}
