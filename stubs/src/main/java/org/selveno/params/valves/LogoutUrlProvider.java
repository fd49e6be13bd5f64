/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.params.valves;

import javax.servlet.http.HttpServletRequest;

/** Where the platform sends a user to sign out; a null URL keeps the stock logout. */
public interface LogoutUrlProvider {
    String getLogoutUrl(HttpServletRequest request);

    boolean hasCustomLogoutUrl();
}
