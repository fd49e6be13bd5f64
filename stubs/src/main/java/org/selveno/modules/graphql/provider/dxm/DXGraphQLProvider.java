/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.modules.graphql.provider.dxm;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

/** The GraphQL root types that the modules' type extensions extend. */
public class DXGraphQLProvider {

    @GraphQLName("Query")
    public static class Query {
        @GraphQLField
        @GraphQLDescription("The platform serving this schema")
        public static String platform() {
            return "Selveno platform stand-in";
        }
    }

    @GraphQLName("Mutation")
    public static class Mutation {
    }
}
