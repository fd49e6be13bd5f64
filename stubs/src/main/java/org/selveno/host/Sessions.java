/* Stand-in of the Selveno platform (stubs/): opens wrapped sessions for the API classes. */
package org.selveno.host;

import java.util.Locale;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.usermanager.SelvenoUser;

public final class Sessions {
    private Sessions() {
    }

    public static JCRSessionWrapper open(SelvenoUser user, String workspace, Locale locale, Locale fallback, boolean system)
            throws RepositoryException {
        return Wrap.session(Content.get().login(workspace), user, workspace, locale, fallback, system);
    }
}
