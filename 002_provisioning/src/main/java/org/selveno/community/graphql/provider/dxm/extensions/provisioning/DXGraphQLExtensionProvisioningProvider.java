/*
 * Publishes, as an OSGi service, an extensions provider whose only extension class is
 * ProvisioningMutation.
 */
package org.selveno.community.graphql.provider.dxm.extensions.provisioning;

import java.util.Collection;
import java.util.Collections;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.osgi.service.component.annotations.Component;

/**
 * With immediate set, the component activates as soon as it is satisfied, not on first lookup.
 */
@Component(service = { DXGraphQLExtensionsProvider.class }, immediate = true)
public class DXGraphQLExtensionProvisioningProvider implements DXGraphQLExtensionsProvider {

    @Override
    public Collection<Class<?>> getExtensions() {
        // The returned list is immutable and holds exactly one class.
        return Collections.singletonList(ProvisioningMutation.class);
    }
}
