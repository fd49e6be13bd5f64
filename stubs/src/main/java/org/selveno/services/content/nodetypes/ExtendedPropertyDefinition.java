/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content.nodetypes;

import javax.jcr.nodetype.PropertyDefinition;

/** A property definition; the content layer hands out proxies over the repository's definitions. */
public interface ExtendedPropertyDefinition extends PropertyDefinition {
    @Override
    ExtendedNodeType getDeclaringNodeType();
}
