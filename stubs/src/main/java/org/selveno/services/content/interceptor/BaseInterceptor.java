/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content.interceptor;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;

/** Called by the content layer before a property is set or removed, where canApplyOnProperty says so. */
public class BaseInterceptor {
    public boolean canApplyOnProperty(JCRNodeWrapper node, ExtendedPropertyDefinition definition) throws RepositoryException {
        return false;
    }

    public Value beforeSetValue(JCRNodeWrapper node, String name, ExtendedPropertyDefinition definition, Value originalValue)
            throws RepositoryException {
        return originalValue;
    }

    public Value[] beforeSetValues(JCRNodeWrapper node, String name, ExtendedPropertyDefinition definition, Value[] originalValues)
            throws RepositoryException {
        return originalValues;
    }

    public void beforeRemove(JCRNodeWrapper node, String name, ExtendedPropertyDefinition definition) throws RepositoryException {
    }
}
