/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content;

import java.util.Locale;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.selveno.services.usermanager.SelvenoUser;

public interface JCRSessionWrapper extends Session {
    JCRNodeWrapper getNode(String absPath) throws RepositoryException;

    JCRNodeWrapper getNodeByIdentifier(String id) throws RepositoryException;

    JCRNodeWrapper getRootNode() throws RepositoryException;

    Locale getLocale();

    Locale getFallbackLocale();

    SelvenoUser getUser();

    boolean isSystem();
}
