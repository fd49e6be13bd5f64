package org.selveno.community.contentgovernance.geo.check;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;

/**
 * The pages a site publishes, by the path of the URL visitors reach them at.
 */
public final class PublishedMap {

    /** A published page in one language. */
    public static class Entry {
        public final String jcrPath;
        public final String language;

        Entry(String jcrPath, String language) {
            this.jcrPath = jcrPath;
            this.language = language;
        }
    }

    private PublishedMap() {
    }

    /**
     * Every page of the site in the live workspace, in each language of the site, by its public URL path
     * {@code <base path>/<language><page path>.html}, the base path being the path of {@code baseUrl}.
     */
    public static Map<String, Entry> forSite(String sitePath, String baseUrl) throws RepositoryException {
        String base = baseUrl == null ? null : URI.create(baseUrl).getRawPath();
        String prefix = base == null || base.equals("/") ? "" : base.replaceAll("/+$", "");
        return JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "live", null, session -> {
            Map<String, Entry> out = new LinkedHashMap<>();
            if (session.nodeExists(sitePath) && session.getNode(sitePath) instanceof JCRSiteNode site) {
                addPages(site, site.getLanguages(), prefix, out);
            }
            return out;
        });
    }

    private static void addPages(JCRNodeWrapper parent, Set<String> languages, String prefix, Map<String, Entry> out)
            throws RepositoryException {
        for (JCRNodeWrapper child : parent.getNodes()) {
            if (child.isNodeType("jnt:page")) {
                for (String language : languages) {
                    out.put(prefix + "/" + language + child.getPath() + ".html", new Entry(child.getPath(), language));
                }
            }
            addPages(child, languages, prefix, out);
        }
    }
}
