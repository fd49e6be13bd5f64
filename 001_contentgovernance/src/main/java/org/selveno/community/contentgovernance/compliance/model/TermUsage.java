package org.selveno.community.contentgovernance.compliance.model;

/**
 * How often one forbidden term was found across the whole site. Grouped by glossary AND
 * term, so two different glossaries can each flag the same word.
 *
 * @param term         the flagged term, exactly as defined in the glossary
 * @param glossaryPath glossary node owning the term
 * @param reason       why the term is flagged
 * @param alternative  the approved wording, may be empty
 * @param uses         total occurrences in the site
 * @param locations    number of distinct pages or contents it was found in
 */
public record TermUsage(String term, String glossaryPath, String reason, String alternative,
                        int uses, int locations) {
}
