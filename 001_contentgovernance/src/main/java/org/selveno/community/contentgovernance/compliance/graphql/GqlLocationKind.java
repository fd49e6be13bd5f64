package org.selveno.community.contentgovernance.compliance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLName;

/** Whether a location is a page and the content under it, or a content item of the content folders. */
@GraphQLName("ComplianceLocationKind")
@GraphQLDescription("PAGE: a page and the content under it. CONTENT: a content item of the content folders")
public enum GqlLocationKind {

    /**
     * Names must match the model's kinds, since locations are mapped by name.
     */
    PAGE, CONTENT
}
