/*
 * Exposes one page's ComplianceReport as the ComplianceReport GraphQL type. Scalar fields are read
 * straight from the model, the status is mapped to GqlScanStatus by constant name, and the
 * glossary and issue lists are wrapped element by element into their GraphQL types.
 */
package org.selveno.community.contentgovernance.compliance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.List;

import org.selveno.community.contentgovernance.compliance.model.ComplianceReport;

/** What a scan found on one page. */
@GraphQLName("ComplianceReport")
@GraphQLDescription("Result of the compliance scan of one page in one language")
public class GqlComplianceReport {

    private final ComplianceReport report;

    public GqlComplianceReport(ComplianceReport report) {
        this.report = report;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Path of the scanned page")
    public String getPagePath() {
        return report.pagePath();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Content language scanned")
    public String getLanguage() {
        return report.language();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("SAFE, ISSUES, or NO_GLOSSARY when no glossary with terms exists for the language")
    public GqlScanStatus getStatus() {
        // A status name with no matching GqlScanStatus constant makes valueOf throw
        // IllegalArgumentException, so the two enums must keep the same constant names.
        return GqlScanStatus.valueOf(report.status().name());
    }

    @GraphQLField
    @GraphQLDescription("Number of contents read")
    public int getScannedContents() {
        return report.scannedContents();
    }

    @GraphQLField
    @GraphQLDescription("True when a limit stopped the scan before every content or issue was read")
    public boolean isTruncated() {
        return report.truncated();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Glossaries applied")
    public List<GqlGlossary> getGlossaries() {
        // An empty glossary list yields an empty array. Each call builds a new unmodifiable list
        // of wrappers.
        return report.glossaries().stream().map(GqlGlossary::new).toList();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Every use of a non-authorised term")
    public List<GqlComplianceIssue> getIssues() {
        // Issues keep the model's order, and each element is wrapped as a GqlComplianceIssue.
        return report.issues().stream().map(GqlComplianceIssue::new).toList();
    }
}
