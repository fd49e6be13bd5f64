/*
 * Exposes a TermUsage model, one glossary term with its site-wide counts, as the
 * ComplianceTermUsage GraphQL type by forwarding each getter to the wrapped usage.
 */
package org.selveno.community.contentgovernance.compliance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.community.contentgovernance.compliance.model.TermUsage;

/**
 * One term of a glossary and how often it is used across a site.
 */
@GraphQLName("ComplianceTermUsage")
@GraphQLDescription("How often a glossary term is used across a site")
public class GqlTermUsage {

    private final TermUsage usage;

    public GqlTermUsage(TermUsage usage) {
        this.usage = usage;
    }

    @GraphQLField
    @GraphQLNonNull
    public String getTerm() {
        return usage.term();
    }

    @GraphQLField
    @GraphQLNonNull
    public String getGlossaryPath() {
        // Declared non-null; together with term, it tells which glossary the term came from when
        // several glossaries are applied.
        return usage.glossaryPath();
    }

    @GraphQLField
    public String getReason() {
        return usage.reason();
    }

    @GraphQLField
    public String getAlternative() {
        return usage.alternative();
    }

    @GraphQLField
    public int getUses() {
        // The counts are primitive ints taken from the model as is; nothing is summed or derived
        // here.
        return usage.uses();
    }

    @GraphQLField
    public int getLocations() {
        return usage.locations();
    }
}
