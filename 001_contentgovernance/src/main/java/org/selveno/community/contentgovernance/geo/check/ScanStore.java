package org.selveno.community.contentgovernance.geo.check;

import javax.jcr.RepositoryException;

import org.selveno.community.contentgovernance.geo.botrank.CitationStore;
import org.selveno.community.contentgovernance.settings.PrivateStore;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;

/**
 * The GEO readiness store of each site, {@code <site>/geo-readiness}, private to the module.
 */
public final class ScanStore {

    static final String STORE = "geo-readiness";
    static final String BOTRANK = "botrank";

    private ScanStore() {
    }

    /**
     * Makes every site's store private to the module. A store that was not private yet is being set up: a daily
     * BotRank sync enabled in it is switched off until a site administrator saves its settings again.
     */
    public static void protectAll() throws RepositoryException {
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            if (!session.nodeExists("/sites")) {
                return null;
            }
            for (JCRNodeWrapper site : session.getNode("/sites").getNodes()) {
                if (site.hasNode(STORE)) {
                    JCRNodeWrapper store = site.getNode(STORE);
                    if (PrivateStore.protect(store) && store.hasNode(BOTRANK)) {
                        CitationStore.switchOffAfterSetUp(store.getNode(BOTRANK));
                    }
                }
            }
            session.save();
            return null;
        });
    }
}
