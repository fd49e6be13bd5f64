package org.selveno.community.mcp.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

/**
 * Attaches the {@code communityMcp} namespace to the dxm query root:
 * {@code communityMcp { skills { ... } }}.
 *
 * <p>The namespace field itself carries no permission, so each leaf field of
 * the namespace type is annotated individually.
 */
@GraphQLTypeExtension(DXGraphQLProvider.Query.class)
@GraphQLDescription("Community MCP queries")
public class McpQueryExtension {

    /**
     * Instances are never created. The schema only uses the static namespace field below.
     */
    private McpQueryExtension() {
        // Static namespace entry point only.
    }

    @GraphQLField
    @GraphQLName("communityMcp")
    @GraphQLDescription("Community MCP query namespace (whitelist settings, skills)")
    public static McpQuery communityMcp() {
        // A fresh McpQuery for each resolution. Access is checked on its leaf fields, not here.
        return new McpQuery();
    }
}
