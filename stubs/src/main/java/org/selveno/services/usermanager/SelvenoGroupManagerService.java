/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.usermanager;

import org.selveno.host.Content;
import org.selveno.host.Users;

public class SelvenoGroupManagerService {
    private static final SelvenoGroupManagerService INSTANCE = new SelvenoGroupManagerService();

    public static SelvenoGroupManagerService getInstance() {
        return INSTANCE;
    }

    /** A server administrator (siteKey null), or an administrator of that site: site-admin granted on /sites/&lt;siteKey&gt;. */
    public boolean isAdminMember(String username, String siteKey) {
        SelvenoUser user = Users.get().user(username);
        if (user == null || Users.get().isAdmin(user)) {
            return user != null;
        }
        if (siteKey == null || siteKey.isEmpty() || siteKey.contains("/")) {
            return false;
        }
        return Content.get().withSystemReader(s -> s.nodeExists("/sites/" + siteKey)
                && Users.get().hasPermission(user, s.getNode("/sites/" + siteKey), "site-admin"));
    }
}
