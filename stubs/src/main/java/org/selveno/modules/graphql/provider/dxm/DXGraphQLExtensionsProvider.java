/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.modules.graphql.provider.dxm;

import java.util.Collection;

import org.selveno.host.Graph;

/** A module's GraphQL extensions; by default the @GraphQLTypeExtension classes of the provider's own package. */
public interface DXGraphQLExtensionsProvider {
    default Collection<Class<?>> getExtensions() {
        return Graph.typeExtensionsIn(getClass());
    }
}
