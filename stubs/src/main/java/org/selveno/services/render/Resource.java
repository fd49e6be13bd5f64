/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.render;

import org.selveno.services.content.JCRNodeWrapper;

/** The node a render action runs on. */
public class Resource {
    private final JCRNodeWrapper node;

    public Resource(JCRNodeWrapper node) {
        this.node = node;
    }
}
