/*
 * Exposes a site-wide SiteComplianceReport as the SiteComplianceReport GraphQL type. It reads
 * counts and flags straight from the model, maps the status to GqlScanStatus by name, and wraps
 * glossaries, locations and term usages into their GraphQL types. Every list is rebuilt on each
 * field resolution in the model's order, so the ordering promised in the field descriptions comes
 * from the model.
 */
package org.selveno.community.contentgovernance.compliance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.List;

import org.selveno.community.contentgovernance.compliance.model.SiteComplianceReport;

/** What a scan found on a whole site. */
@GraphQLName("SiteComplianceReport")
@GraphQLDescription("Result of the compliance scan of a whole site in one language")
public class GqlSiteComplianceReport {

    private final SiteComplianceReport report;

    public GqlSiteComplianceReport(SiteComplianceReport report) {
        this.report = report;
    }

    @GraphQLField
    @GraphQLNonNull
    public String getSiteKey() {
        return report.siteKey();
    }

    @GraphQLField
    @GraphQLNonNull
    public String getLanguage() {
        return report.language();
    }

    @GraphQLField
    @GraphQLNonNull
    public GqlScanStatus getStatus() {
        // Uses the same name mapping as the page report: a model status without a GqlScanStatus
        // constant of that name fails the field with IllegalArgumentException.
        return GqlScanStatus.valueOf(report.status().name());
    }

    @GraphQLField
    public int getScannedPages() {
        return report.scannedPages();
    }

    @GraphQLField
    public int getScannedContents() {
        return report.scannedContents();
    }

    @GraphQLField
    @GraphQLDescription("Pages and content items that could not be read (missing type, provider error) and are not in the report")
    public int getSkippedLocations() {
        return report.skippedLocations();
    }

    @GraphQLField
    @GraphQLDescription("True when a limit stopped the scan before the whole site was read")
    public boolean isTruncated() {
        return report.truncated();
    }

    @GraphQLField
    @GraphQLNonNull
    public List<GqlGlossary> getGlossaries() {
        return report.glossaries().stream().map(GqlGlossary::new).toList();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Pages and content items with at least one issue, pages first")
    public List<GqlComplianceLocation> getLocations() {
        // No sorting happens here: pages come first only if the model list is already in that
        // order.
        return report.locations().stream().map(GqlComplianceLocation::new).toList();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Terms found, most used first")
    public List<GqlTermUsage> getTerms() {
        // Likewise, the most-used-first order is taken as given from the model's term list.
        return report.terms().stream().map(GqlTermUsage::new).toList();
    }
}
