package org.selveno.community.contentgovernance.compliance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLName;

/** Where the content holding an issue comes from. */
@GraphQLName("ComplianceIssueOrigin")
@GraphQLDescription("Where the content holding an issue comes from")
public enum GqlIssueOrigin {

    /**
     * Names must match the model's origins, since the issue is mapped by name.
     */
    PAGE, REFERENCE, SHARED
}
