/*
 * Lists the three outcomes a page or site scan can report, matched by name from the model status.
 */
package org.selveno.community.contentgovernance.compliance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLName;

/** Outcome of a scan. */
@GraphQLName("ComplianceScanStatus")
@GraphQLDescription("Outcome of a compliance scan")
public enum GqlScanStatus {

    SAFE, ISSUES, NO_GLOSSARY
}
