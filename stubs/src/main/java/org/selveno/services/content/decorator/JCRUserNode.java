/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content.decorator;

import org.selveno.services.usermanager.SelvenoUser;

public interface JCRUserNode {
    SelvenoUser getSelvenoUser();
}
