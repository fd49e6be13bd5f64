/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content;

import javax.jcr.Property;

public interface JCRPropertyWrapper extends Property {
}
