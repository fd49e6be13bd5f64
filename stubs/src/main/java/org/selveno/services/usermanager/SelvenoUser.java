/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.usermanager;

import java.security.Principal;

public interface SelvenoUser extends Principal {
    String getUsername();

    /** The user's node path, e.g. /users/editor. */
    String getLocalPath();

    String getUserKey();

    String getProperty(String name);

    boolean isRoot();
}
