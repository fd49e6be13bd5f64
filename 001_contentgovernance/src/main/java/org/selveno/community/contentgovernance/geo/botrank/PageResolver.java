package org.selveno.community.contentgovernance.geo.botrank;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.selveno.community.contentgovernance.geo.check.PublishedMap;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.json.JSONObject;

/**
 * Maps a cited URL to the published page a visitor would land on.
 *
 * <p>Sources, consulted in this order:
 * <ol>
 *   <li>The administrator's override table, authoritative.</li>
 *   <li>The {@link PublishedMap} of the site, then the vanity URLs in the live
 *       workspace.</li>
 *   <li>A renderer path naming a page of this site.</li>
 * </ol>
 *
 * A citation that cannot be matched is left unmapped rather than guessed.
 */
public final class PageResolver {

    /** The translation to act on, and how the answer was reached. */
    public static final class Target {
        public final String jcrPath;
        public final String language;
        public final String via;

        Target(String jcrPath, String language, String via) {
            this.jcrPath = jcrPath;
            this.language = language;
            this.via = via;
        }

        /** The identity used wherever two mappings are compared. */
        public String key() {
            // The language is part of the identity, so two translations of one page never compare
            // equal.
            return jcrPath + "@" + language;
        }
    }

    /** Optional live render prefix and language, then the site page, optional ".html" dropped. */
    private static final Pattern RENDER_PATH = Pattern.compile(
            "^(?:/cms/render/live)?(?:/([a-z]{2}(?:_[A-Z]{2})?))?(/sites/[A-Za-z0-9_-]+/.+?)(?:\\.html)?$");

    private final String sitePath;
    private final Map<String, Target> byPath;
    private final Map<String, String> languageByJcrPath;
    private final JSONObject mappings;

    private PageResolver(String sitePath, Map<String, Target> byPath,
            Map<String, String> languageByJcrPath, JSONObject mappings) {
        this.sitePath = sitePath;
        this.byPath = byPath;
        this.languageByJcrPath = languageByJcrPath;
        this.mappings = mappings;
    }

    public static PageResolver build(String sitePath, String baseUrl, JSONObject mappings)
            throws RepositoryException {
        final Map<String, Target> byPath = new HashMap<>();
        final Map<String, String> languageByJcrPath = new HashMap<>();

        for (Map.Entry<String, PublishedMap.Entry> e : PublishedMap.forSite(sitePath, baseUrl).entrySet()) {
            final PublishedMap.Entry p = e.getValue();
            // The published map is read first and putIfAbsent keeps its entries, so a vanity URL
            // never replaces a published path.
            byPath.putIfAbsent(fold(e.getKey()), new Target(p.jcrPath, p.language, "published"));
            // A page published in several languages keeps the first language met here.
            languageByJcrPath.putIfAbsent(p.jcrPath, p.language);
        }

        for (Map.Entry<String, Target> v : vanityUrls(sitePath).entrySet()) {
            byPath.putIfAbsent(v.getKey(), v.getValue());
        }
        return new PageResolver(sitePath, byPath, languageByJcrPath, mappings);
    }

    /** Builds a resolver over already-read data. */
    static PageResolver of(String sitePath, Map<String, Target> byPath,
            Map<String, String> languageByJcrPath, JSONObject mappings) {
        return new PageResolver(sitePath, byPath, languageByJcrPath, mappings);
    }

    /** The page behind a cited URL, or null when it is not ours or not published. */
    public Target resolve(String url) {
        final String key = CitedUrls.key(url);
        if (key == null) {
            return null;
        }

        // The administrator's mapping wins, without checking that its target exists.
        final String mapped = mappings.optString(key, "");
        // A value without '@', or one starting with it, is not a usable mapping and resolution
        // falls through.
        final int at = mapped.lastIndexOf('@');
        if (at > 0) {
            return new Target(mapped.substring(0, at), mapped.substring(at + 1), "mapping");
        }

        final String path = CitedUrls.pathKey(url);
        // A URL that still carries a non-tracking query is treated as distinct content and left
        // unmapped.
        if (path == null || path.contains("?")) {
            return null;
        }
        final Target direct = byPath.get(path);
        if (direct != null) {
            return direct;
        }

        // A renderer path names the page directly; the language comes from the
        // path or, failing that, from the published map.
        final Matcher m = RENDER_PATH.matcher(path);
        if (m.matches()) {
            final String jcrPath = m.group(2);
            final String language = m.group(1) != null ? m.group(1) : languageByJcrPath.get(jcrPath);
            // The prefix with "/" stops "/sites/ab" from claiming "/sites/abc/..." paths.
            if (jcrPath.startsWith(sitePath + "/") && language != null) {
                return new Target(jcrPath, language, "path");
            }
        }
        return null;
    }

    /** The path with trailing slashes removed; null or empty becomes "/". */
    static String fold(String path) {
        String p = path == null || path.isEmpty() ? "/" : path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static Map<String, Target> vanityUrls(String sitePath) throws RepositoryException {
        // A system session on the live workspace sees vanity URLs regardless of the current user's
        // rights.
        return JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "live", null,
                session -> {
                    final Map<String, Target> out = new HashMap<>();
                    final String sql = "select * from [jnt:vanityUrl] as v where isdescendantnode(v, '"
                            + sitePath.replace("'", "''") + "')";
                    final Query q = session.getWorkspace().getQueryManager().createQuery(sql, Query.JCR_SQL2);
                    // Results beyond 20000 vanity URLs are ignored.
                    q.setLimit(20000);
                    final NodeIterator it = q.execute().getNodes();
                    while (it.hasNext()) {
                        final JCRNodeWrapper v = (JCRNodeWrapper) it.nextNode();
                        try {
                            if (!v.hasProperty("j:url") || !v.hasProperty("jcr:language")) {
                                continue;
                            }
                            // The vanity node sits two levels below the page it names.
                            final JCRNodeWrapper target = v.getParent().getParent();
                            out.putIfAbsent(fold(v.getProperty("j:url").getString()),
                                    new Target(target.getPath(),
                                            v.getProperty("jcr:language").getString(), "vanity"));
                        } catch (RepositoryException e) {
                            // one broken vanity URL does not condemn the rest
                        }
                    }
                    return out;
                });
    }
}
