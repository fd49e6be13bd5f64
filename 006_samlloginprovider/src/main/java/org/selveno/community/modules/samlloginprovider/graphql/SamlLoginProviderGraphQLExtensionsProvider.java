/*
 * Declares an immediately activated OSGi component implementing DXGraphQLExtensionsProvider, with
 * no members of its own.
 */
package org.selveno.community.modules.samlloginprovider.graphql;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.osgi.service.component.annotations.Component;

@Component(immediate = true)
public class SamlLoginProviderGraphQLExtensionsProvider implements DXGraphQLExtensionsProvider {
}
