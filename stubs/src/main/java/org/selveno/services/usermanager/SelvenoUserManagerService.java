/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.usermanager;

import org.selveno.host.Users;
import org.selveno.services.content.decorator.JCRUserNode;

public class SelvenoUserManagerService {
    public static final String GUEST_USERNAME = "guest";
    private static final SelvenoUserManagerService INSTANCE = new SelvenoUserManagerService();

    public static SelvenoUserManagerService getInstance() {
        return INSTANCE;
    }

    public static boolean isGuest(SelvenoUser user) {
        return user == null || GUEST_USERNAME.equals(user.getUsername());
    }

    /** The user of that name, null when unknown. */
    public JCRUserNode lookupUser(String name) {
        SelvenoUser user = Users.get().user(name);
        return user == null ? null : () -> user;
    }

    public JCRUserNode lookupUserByPath(String path) {
        return path != null && path.startsWith("/users/") ? lookupUser(path.substring("/users/".length())) : null;
    }

    public boolean checkPassword(String name, String password) {
        return Users.get().checkPassword(name, password);
    }
}
