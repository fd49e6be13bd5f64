/*
 * Adds a samlLoginProvider field to the platform's root Mutation type through a type extension.
 * Each resolution returns a new SamlLoginProviderMutation, whose update field does the actual
 * work.
 */
package org.selveno.community.modules.samlloginprovider.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

@GraphQLTypeExtension(DXGraphQLProvider.Mutation.class)
@GraphQLDescription("Automatic SAML login management mutations")
public class SamlLoginProviderMutationExtension {

    /**
     * Private because only the static field method is used.
     */
    private SamlLoginProviderMutationExtension() {
    }

    @GraphQLField
    @GraphQLName("samlLoginProvider")
    @GraphQLDescription("SAML auto-login mutation namespace")
    public static SamlLoginProviderMutation samlLoginProvider() {
        return new SamlLoginProviderMutation();
    }
}
