/*
 * Adds a samlLoginProvider field to the platform's root Query type through a type extension. Each
 * resolution returns a new SamlLoginProviderQuery, whose config field does the actual read.
 */
package org.selveno.community.modules.samlloginprovider.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

@GraphQLTypeExtension(DXGraphQLProvider.Query.class)
@GraphQLDescription("Automatic SAML login management queries")
public class SamlLoginProviderQueryExtension {

    /**
     * Private because only the static field method is used.
     */
    private SamlLoginProviderQueryExtension() {
    }

    @GraphQLField
    @GraphQLName("samlLoginProvider")
    @GraphQLDescription("SAML auto-login query namespace")
    public static SamlLoginProviderQuery samlLoginProvider() {
        return new SamlLoginProviderQuery();
    }
}
