/*
 * Exposes a LocationReport as the ComplianceLocation GraphQL type, forwarding its identifying
 * fields and wrapping each of its issues as a GqlComplianceIssue. The kind maps to GqlLocationKind
 * by constant name.
 */
package org.selveno.community.contentgovernance.compliance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.List;

import org.selveno.community.contentgovernance.compliance.model.LocationReport;

/** One page (and everything under it) or one content item, and what the scan found there. */
@GraphQLName("ComplianceLocation")
@GraphQLDescription("A page or content item of a site with at least one issue")
public class GqlComplianceLocation {

    private final LocationReport location;

    public GqlComplianceLocation(LocationReport location) {
        this.location = location;
    }

    @GraphQLField
    @GraphQLNonNull
    public String getPath() {
        return location.path();
    }

    @GraphQLField
    @GraphQLNonNull
    public String getUuid() {
        return location.uuid();
    }

    @GraphQLField
    public String getName() {
        return location.name();
    }

    @GraphQLField
    @GraphQLNonNull
    public GqlLocationKind getKind() {
        // valueOf works by name, so a kind name absent from GqlLocationKind throws
        // IllegalArgumentException.
        return GqlLocationKind.valueOf(location.kind().name());
    }

    @GraphQLField
    public String getTypeLabel() {
        return location.typeLabel();
    }

    @GraphQLField
    public int getIssueCount() {
        // Counted from the same issue list the issues field wraps, so it matches that list's
        // length; with no issues it is 0.
        return location.issues().size();
    }

    @GraphQLField
    @GraphQLNonNull
    public List<GqlComplianceIssue> getIssues() {
        // Builds a new unmodifiable list of fresh wrappers on each call, in the model's order.
        return location.issues().stream().map(GqlComplianceIssue::new).toList();
    }
}
