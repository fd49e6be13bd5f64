package org.selveno.community.contentgovernance.compliance.model;

/**
 * A glossary used by a scan.
 *
 * @param path      JCR path of the {@code ccs:glossary} node
 * @param uuid      UUID of the {@code ccs:glossary} node
 * @param title     glossary title
 * @param termCount number of terms it contributed
 */
public record Glossary(String path, String uuid, String title, int termCount) {
}
