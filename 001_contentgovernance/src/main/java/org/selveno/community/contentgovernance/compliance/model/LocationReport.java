package org.selveno.community.contentgovernance.compliance.model;

import java.util.List;

/**
 * One page or content item of a whole-site scan that holds at least one finding.
 *
 * @param path     JCR path
 * @param uuid     node UUID
 * @param name     displayable name
 * @param kind     PAGE or CONTENT
 * @param typeLabel localized node type label
 * @param issues    findings of this location
 */
public record LocationReport(String path, String uuid, String name, LocationKind kind,
                             String typeLabel, List<ComplianceIssue> issues) {

}
