/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content.nodetypes;

import javax.jcr.nodetype.NodeType;

/** A node type with the module that declared it; the content layer hands out proxies over the repository's types. */
public interface ExtendedNodeType extends NodeType {
    String getSystemId();
}
