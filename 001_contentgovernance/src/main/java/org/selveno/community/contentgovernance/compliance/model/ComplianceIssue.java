package org.selveno.community.contentgovernance.compliance.model;

/**
 * One flagged occurrence of a term inside a page or one of its contents.
 * Carries the excerpt and the glossary's explanation.
 *
 * @param nodePath     full path of the node holding the property
 * @param nodeUuid     UUID of that node
 * @param nodeName     displayable node name
 * @param nodeType     primary type label, for display
 * @param propertyName raw JCR property name (e.g. {@code jcr:title})
 * @param propertyLabel localized property label
 * @param term         the flagged term, exactly as defined in the glossary
 * @param matchedText  the exact substring found in the text (casing may differ from {@code term})
 * @param before       text preceding the match, for the excerpt
 * @param after        text following the match, for the excerpt
 * @param reason       why the term is flagged
 * @param alternative  the approved wording, may be empty
 * @param glossaryPath glossary node owning the term
 * @param origin       PAGE for the content under the scanned page, REFERENCE for content
 *                     reached through a node reference, SHARED for content outside the
 *                     page's own subtree
 * @param originPath   null for a direct finding, the first reference node for a REFERENCE
 *                     finding, the ancestor page holding the area for an inherited SHARED one
 *                     (null for other SHARED findings)
 */
public record ComplianceIssue(String nodePath, String nodeUuid, String nodeName, String nodeType,
                              String propertyName, String propertyLabel, String term, String matchedText,
                              String before, String after, String reason, String alternative,
                              String glossaryPath, IssueOrigin origin, String originPath) {
}
