package org.selveno.community.contentgovernance.graphql;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.osgi.service.component.annotations.Component;

/**
 * Registers the GraphQL extensions of the Content Governance module. The schema itself is written in
 * annotations on the extension classes.
 */
@Component(service = DXGraphQLExtensionsProvider.class, immediate = true)
public class ContentGovernanceGraphQLExtensionsProvider implements DXGraphQLExtensionsProvider {
}
