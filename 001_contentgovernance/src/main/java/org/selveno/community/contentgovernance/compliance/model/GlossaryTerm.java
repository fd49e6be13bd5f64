package org.selveno.community.contentgovernance.compliance.model;

/**
 * A single unapproved term.
 *
 * @param term         forbidden phrase, exactly as it appears in the glossary
 * @param mode         how the term is matched against a text
 * @param reason       why the term is flagged
 * @param alternative  the approved wording, may be empty
 * @param termPath     JCR path of the {@code ccs:glossaryTerm} node, for traceability
 * @param glossaryPath JCR path of the glossary node that owns the term
 */
public record GlossaryTerm(String term, MatchMode mode, String reason, String alternative, String termPath,
                           String glossaryPath) {
}
