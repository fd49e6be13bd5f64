/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.sites;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;

public class SelvenoSitesService {
    private static final SelvenoSitesService INSTANCE = new SelvenoSitesService();

    public static SelvenoSitesService getInstance() {
        return INSTANCE;
    }

    /** The sites under /sites that the session can read. */
    public List<JCRSiteNode> getSitesNodeList(JCRSessionWrapper session) throws RepositoryException {
        List<JCRSiteNode> sites = new ArrayList<>();
        if (session.nodeExists("/sites")) {
            for (JCRNodeWrapper node : session.getNode("/sites").getNodes()) {
                if (node instanceof JCRSiteNode site) {
                    sites.add(site);
                }
            }
        }
        return sites;
    }
}
