/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.params.valves;

import javax.servlet.http.HttpServletRequest;

/** Where the platform sends a visitor to sign in; a null URL keeps the stock login page. */
public interface LoginUrlProvider {
    String getLoginUrl(HttpServletRequest request);

    boolean hasCustomLoginUrl();
}
