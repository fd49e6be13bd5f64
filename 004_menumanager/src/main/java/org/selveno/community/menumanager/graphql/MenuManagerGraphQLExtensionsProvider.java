package org.selveno.community.menumanager.graphql;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.osgi.service.component.annotations.Component;

/** Mounts the Menu Manager GraphQL API. */
@Component(service = DXGraphQLExtensionsProvider.class, immediate = true)
public class MenuManagerGraphQLExtensionsProvider implements DXGraphQLExtensionsProvider {
}
