/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content.nodetypes;

import java.util.Locale;

import javax.jcr.nodetype.NodeType;

/** A node type with the module that declared it; the content layer hands out proxies over the repository's types. */
public interface ExtendedNodeType extends NodeType {
    String getSystemId();

    /** The type's label: its name without the prefix. */
    String getLabel(Locale locale);
}
