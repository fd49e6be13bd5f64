/*
 * Exposes one reported term use as the ComplianceIssue GraphQL type by forwarding each getter to
 * the wrapped model issue, so the schema shape is set here while the data stays in the model.
 * Getters marked GraphQLNonNull rely on the model supplying a value; the others may return null.
 * The origin field maps the model value to GqlIssueOrigin by constant name.
 */
package org.selveno.community.contentgovernance.compliance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.community.contentgovernance.compliance.model.ComplianceIssue;

/** One use of a non-authorised term, as reported to the author. */
@GraphQLName("ComplianceIssue")
@GraphQLDescription("One use of a non-authorised term in a content")
public class GqlComplianceIssue {

    /**
     * Held as given; the wrapper keeps no state of its own and reads the issue again on every
     * field resolution.
     */
    private final ComplianceIssue issue;

    public GqlComplianceIssue(ComplianceIssue issue) {
        this.issue = issue;
    }

    @GraphQLField
    @GraphQLNonNull
    public String getNodePath() {
        return issue.nodePath();
    }

    @GraphQLField
    @GraphQLNonNull
    public String getNodeUuid() {
        return issue.nodeUuid();
    }

    @GraphQLField
    public String getNodeName() {
        return issue.nodeName();
    }

    @GraphQLField
    public String getNodeType() {
        return issue.nodeType();
    }

    @GraphQLField
    @GraphQLNonNull
    public String getPropertyName() {
        return issue.propertyName();
    }

    @GraphQLField
    public String getPropertyLabel() {
        return issue.propertyLabel();
    }

    @GraphQLField
    @GraphQLNonNull
    public String getTerm() {
        return issue.term();
    }

    @GraphQLField
    @GraphQLNonNull
    public String getMatchedText() {
        return issue.matchedText();
    }

    @GraphQLField
    public String getBefore() {
        return issue.before();
    }

    @GraphQLField
    public String getAfter() {
        return issue.after();
    }

    @GraphQLField
    public String getReason() {
        return issue.reason();
    }

    @GraphQLField
    public String getAlternative() {
        return issue.alternative();
    }

    @GraphQLField
    @GraphQLNonNull
    public String getGlossaryPath() {
        return issue.glossaryPath();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("PAGE: stored under the page. REFERENCE: pointed to by a content reference of the page. SHARED: stored elsewhere and shown on the page")
    public GqlIssueOrigin getOrigin() {
        // Converts by constant name, so the model origin and GqlIssueOrigin must keep the same
        // names. A model constant with no match here makes valueOf throw IllegalArgumentException,
        // which fails the field.
        return GqlIssueOrigin.valueOf(issue.origin().name());
    }

    @GraphQLField
    @GraphQLDescription("For REFERENCE, path of the content reference on the page. For SHARED content of an ancestor page (header, footer), path of that page")
    public String getOriginPath() {
        return issue.originPath();
    }
}
