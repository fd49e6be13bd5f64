package org.selveno.community.mcp.graphql;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.osgi.service.component.annotations.Component;

/**
 * Registers the {@code communityMcp} GraphQL API of this module with the dxm
 * GraphQL provider: the {@code communityMcp} query and mutation namespaces
 * attached to the dxm Query/Mutation roots.
 */
@Component(immediate = true)
public class McpGraphQLExtensionsProvider implements DXGraphQLExtensionsProvider {
}
