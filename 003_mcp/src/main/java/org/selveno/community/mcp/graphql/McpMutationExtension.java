package org.selveno.community.mcp.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

/**
 * Attaches the {@code communityMcp} mutation namespace to the dxm mutation root:
 * {@code communityMcp { saveSettings(whitelist: [...]) ... }}.
 *
 * <p>The fields behind it require the {@code admin} permission, and the
 * namespace is never allowed through community.graphql.execute, which keeps
 * the agent-driven channel from changing its own restrictions. An admin
 * session reaches it directly and can reconfigure the MCP whitelist; keep
 * that in mind when granting the admin role.
 */
@GraphQLTypeExtension(DXGraphQLProvider.Mutation.class)
@GraphQLDescription("Community MCP mutations")
public class McpMutationExtension {

    /**
     * Instances are never created. The schema uses the static field method below.
     */
    private McpMutationExtension() {
        // Static namespace entry point only.
    }

    @GraphQLField
    @GraphQLName("communityMcp")
    @GraphQLDescription("Community MCP mutation namespace (whitelist settings, skills)")
    public static McpMutation communityMcp() {
        // A fresh, stateless instance for each resolution. The services are looked up inside each
        // field call.
        return new McpMutation();
    }
}
