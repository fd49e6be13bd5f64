/*
 * Presents a Glossary model as the ComplianceGlossary GraphQL type, forwarding each field on
 * demand from the wrapped glossary; path and uuid are declared non-null, while title may be null.
 */
package org.selveno.community.contentgovernance.compliance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.community.contentgovernance.compliance.model.Glossary;

/** A glossary of a site, as used by a scan. */
@GraphQLName("ComplianceGlossary")
@GraphQLDescription("A glossary applied by a compliance scan")
public class GqlGlossary {

    /**
     * Held as given, and every getter reads it at call time.
     */
    private final Glossary glossary;

    public GqlGlossary(Glossary glossary) {
        this.glossary = glossary;
    }

    @GraphQLField
    @GraphQLNonNull
    public String getPath() {
        return glossary.path();
    }

    @GraphQLField
    @GraphQLNonNull
    public String getUuid() {
        return glossary.uuid();
    }

    @GraphQLField
    public String getTitle() {
        return glossary.title();
    }

    @GraphQLField
    @GraphQLDescription("Number of terms of the glossary applied")
    public int getTermCount() {
        // Returned as a primitive int, so the value itself can never be null.
        return glossary.termCount();
    }
}
