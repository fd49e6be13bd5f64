package org.selveno.community.contentgovernance.geo.botrank;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.community.contentgovernance.geo.util.SiteScope;
import org.selveno.community.contentgovernance.settings.PrivateStore;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The BotRank store of a site: the connection settings, the sync status and
 * the cited pages, kept on the protected {@code botrank} node of the site
 * store.
 */
public final class CitationStore {

    /** The node holding the BotRank data, on the geo-readiness store of a site. */
    public static final String NODE = "botrank";
    static final String PAGES = "pages";

    // The connection and the sync rules.
    private static final String P_CONNECTION = "brConnection";
    private static final String P_PROJECT = "brProject";
    private static final String P_HOSTS = "brHosts";
    private static final String P_ENABLED = "brEnabled";
    private static final String P_TIME = "brTime";
    private static final String P_OWNER = "brOwner";
    /** The URL-key → target mappings of the site, as JSON. */
    private static final String P_MAPPINGS = "brMappings";

    // The sync status.
    private static final String P_STATUS = "brStatus";
    private static final String P_STARTED_AT = "brStartedAt";
    private static final String P_SYNCED_AT = "brSyncedAt";
    private static final String P_LATEST_ANSWER_AT = "brLatestAnswerAt";
    private static final String P_CITED_PAGES = "brCitedPages";
    private static final String P_UNRESOLVED = "brUnresolved";
    private static final String P_SITE = "brSite";
    private static final String P_MESSAGE = "brMessage";

    private static final String UNSTRUCTURED = "nt:unstructured";
    private static final String JCR_PATH = "jcrPath";
    private static final String LANGUAGE = "language";
    private static final String DEFAULT_WORKSPACE = "default";

    public static final String STATUS_IDLE = "idle";
    public static final String STATUS_RUNNING = "running";
    public static final String STATUS_DONE = "done";
    public static final String STATUS_FAILED = "failed";

    /** A sync running longer than this is considered dead and may be retaken. */
    static final long MAX_RUN_AGE_MS = 120 * 60 * 1000L;

    /** The maximum number of hostnames configured on one site. */
    public static final int MAX_HOSTS = 10;
    /** The maximum number of mappings kept for one site. */
    public static final int MAX_MAPPINGS = 500;

    private CitationStore() {
    }

    /** The BotRank settings of a site, as saved from the screen. */
    public static final class Settings {
        public final String connection;
        public final String project;
        public final List<String> hosts;
        public final boolean enabled;
        public final String time;
        public final String owner;
        public final JSONObject mappings;

        Settings(String connection, String project, List<String> hosts, boolean enabled, String time, String owner,
                 JSONObject mappings) {
            this.connection = connection;
            this.project = project;
            this.hosts = Collections.unmodifiableList(hosts);
            this.enabled = enabled;
            this.time = time;
            this.owner = owner;
            this.mappings = mappings;
        }

        public boolean isComplete() {
            // The time and owner do not count; settingsOf always supplies a time.
            return !connection.isEmpty() && !project.isEmpty() && !hosts.isEmpty();
        }
    }

    /** A site with automatic syncs, for the daily scheduler. */
    public static final class Scheduled {
        public final String sitePath;
        public final String time;
        public final String owner;

        Scheduled(String sitePath, String time, String owner) {
            this.sitePath = sitePath;
            this.time = time;
            this.owner = owner;
        }
    }

    private interface Work<T> {
        T run(JCRNodeWrapper node, JCRSessionWrapper session) throws RepositoryException;
    }

    // --- Settings ---

    /** The connection and sync rules of a site. */
    public static Settings settings(String sitePath) throws RepositoryException {
        return in(sitePath, (node, session) -> settingsOf(node));
    }

    /** Saves the connection and the sync rules of a site. */
    public static Settings saveSettings(String sitePath, String connection, String project, List<String> hosts,
                                        boolean enabled, String time, String owner) throws RepositoryException {
        return in(sitePath, (node, session) -> {
            node.setProperty(P_CONNECTION, connection);
            node.setProperty(P_PROJECT, project);
            node.setProperty(P_HOSTS, hosts.toArray(new String[0]));
            node.setProperty(P_ENABLED, enabled);
            node.setProperty(P_TIME, time);
            node.setProperty(P_OWNER, owner);
            session.save();
            return settingsOf(node);
        });
    }

    /**
     * Saves one mapping, or removes it when {@code target} is {@code null}.
     *
     * @return false when the mappings are full (a new key was not added)
     */
    public static boolean saveMapping(String sitePath, String urlKey, String target) throws RepositoryException {
        return in(sitePath, (node, session) -> {
            final JSONObject mappings = jsonObject(node, P_MAPPINGS);
            // Removing a key that is absent still rewrites and saves the unchanged map.
            if (target == null) {
                mappings.remove(urlKey);
            } else {
                // Replacing an existing key is allowed even when the map holds MAX_MAPPINGS keys;
                // only a new key is refused.
                if (!mappings.has(urlKey) && mappings.length() >= MAX_MAPPINGS) {
                    return false;
                }
                mappings.put(urlKey, target);
            }
            node.setProperty(P_MAPPINGS, mappings.toString());
            session.save();
            return true;
        });
    }

    // --- Status ---

    /** The settings and the sync status, as the screen displays them. */
    public static JSONObject status(String sitePath) throws RepositoryException {
        return in(sitePath, (node, session) -> {
            final Settings s = settingsOf(node);
            final JSONObject out = new JSONObject();
            out.put("connection", s.connection);
            out.put("project", s.project);
            out.put("hosts", new JSONArray(s.hosts));
            out.put("enabled", s.enabled);
            out.put("time", s.time);
            out.put("status", str(node, P_STATUS, STATUS_IDLE));
            out.put("startedAt", date(node, P_STARTED_AT));
            out.put("syncedAt", date(node, P_SYNCED_AT));
            // A missing answer date is sent as JSON null rather than left out of the object.
            out.put("latestAnswerAt", str(node, P_LATEST_ANSWER_AT, null) == null
                    ? JSONObject.NULL : str(node, P_LATEST_ANSWER_AT, null));
            out.put("message", str(node, P_MESSAGE, ""));
            out.put("citedPages", node.hasProperty(P_CITED_PAGES) ? node.getProperty(P_CITED_PAGES).getLong() : 0L);
            out.put("unresolved", jsonArray(node, P_UNRESOLVED));
            out.put("mappings", jsonObject(node, P_MAPPINGS));
            return out;
        });
    }

    /** The site summary stored by the last sync, or {@code null}. */
    public static JSONObject site(String sitePath) throws RepositoryException {
        return in(sitePath, (node, session) -> {
            final Object v = json(node, P_SITE);
            return v instanceof JSONObject ? (JSONObject) v : null;
        });
    }

    /** The BotRank details of one page for one language, or {@code null}. */
    public static JSONObject page(String sitePath, String jcrPath, String language) throws RepositoryException {
        return in(sitePath, (node, session) -> {
            if (!node.hasNode(PAGES)) {
                return null;
            }
            final JCRNodeWrapper pages = node.getNode(PAGES);
            final String name = pageName(jcrPath, language);
            if (!pages.hasNode(name)) {
                return null;
            }
            final Object v = json(pages.getNode(name), "data");
            return v instanceof JSONObject ? (JSONObject) v : null;
        });
    }

    /**
     * Claims the sync of the site. Another sync of the same site already
     * running makes it refuse.
     *
     * @return false when one is already running
     */
    public static boolean tryBegin(String sitePath) throws RepositoryException {
        return in(sitePath, (node, session) -> {
            // A sync marked "running" blocks this one, unless it is older than
            // any plausible sync and therefore dead.
            if (STATUS_RUNNING.equals(str(node, P_STATUS, STATUS_IDLE)) && node.hasProperty(P_STARTED_AT)) {
                final long age = System.currentTimeMillis()
                        - node.getProperty(P_STARTED_AT).getDate().getTimeInMillis();
                // With MAX_RUN_AGE_MS at 120 minutes, a start 119 minutes ago refuses the claim
                // and one 121 minutes ago retakes it; heartbeat resets this clock.
                if (age < MAX_RUN_AGE_MS) {
                    return false;
                }
            }
            node.setProperty(P_STATUS, STATUS_RUNNING);
            // The start date and status are saved together, so the next claim sees both.
            node.setProperty(P_STARTED_AT, Calendar.getInstance());
            node.setProperty(P_MESSAGE, "");
            session.save();
            return true;
        });
    }

    /** Marks the sync as alive, so a dead one can be told apart from a long one. */
    public static void heartbeat(String sitePath) throws RepositoryException {
        in(sitePath, (node, session) -> {
            node.setProperty(P_STARTED_AT, Calendar.getInstance());
            session.save();
            return null;
        });
    }

    /**
     * Switches the daily sync off on a node where it is enabled, marks it as
     * failed and leaves a message for the site administrator. Does not save.
     */
    public static void switchOffAfterSetUp(JCRNodeWrapper node) throws RepositoryException {
        // Only sites where the sync was enabled get the failed status and message; others are left
        // untouched.
        if (node.hasProperty(P_ENABLED) && node.getProperty(P_ENABLED).getBoolean()) {
            node.setProperty(P_ENABLED, false);
            node.setProperty(P_STATUS, STATUS_FAILED);
            node.setProperty(P_MESSAGE,
                    "the daily sync was switched off when the module was set up: a site administrator saves the settings again to restart it");
        }
    }

    /** Switches the daily sync of a site off and marks it as failed. */
    public static void disable(String sitePath, String message) throws RepositoryException {
        in(sitePath, (node, session) -> {
            node.setProperty(P_ENABLED, false);
            node.setProperty(P_STATUS, STATUS_FAILED);
            node.setProperty(P_MESSAGE, message);
            session.save();
            return null;
        });
    }

    /** Stores the result of a sync: the cited pages and the sync status. */
    public static void finish(String sitePath, List<JSONObject> pages, JSONArray unresolved, String latestAnswerAt,
                              String message, JSONObject site) throws RepositoryException {
        in(sitePath, (node, session) -> {
            // The cited pages are replaced wholesale.
            if (node.hasNode(PAGES)) {
                node.getNode(PAGES).remove();
            }
            final JCRNodeWrapper root = node.addNode(PAGES, UNSTRUCTURED);
            for (JSONObject p : pages) {
                // Two pages with the same path and language get the same name; the repository then
                // holds same-name siblings or refuses them, depending on the node type.
                final JCRNodeWrapper n = root.addNode(pageName(p.getString("jcrPath"), p.getString("language")), UNSTRUCTURED);
                n.setProperty(JCR_PATH, p.getString("jcrPath"));
                n.setProperty(LANGUAGE, p.getString("language"));
                n.setProperty("data", p.toString());
            }
            node.setProperty(P_STATUS, STATUS_DONE);
            node.setProperty(P_SYNCED_AT, Calendar.getInstance());
            node.setProperty(P_LATEST_ANSWER_AT, latestAnswerAt);
            // The count is the size of the list passed in, not the nodes that ended up stored.
            node.setProperty(P_CITED_PAGES, pages.size());
            node.setProperty(P_UNRESOLVED, unresolved.toString());
            node.setProperty(P_SITE, site.toString());
            node.setProperty(P_MESSAGE, message);
            session.save();
            return null;
        });
    }

    public static void fail(String sitePath, String message) throws RepositoryException {
        in(sitePath, (node, session) -> {
            node.setProperty(P_STATUS, STATUS_FAILED);
            node.setProperty(P_MESSAGE, message);
            session.save();
            return null;
        });
    }

    /** Releases the sync back to idle with a message, keeping the previous data. */
    public static void postpone(String sitePath, String message) throws RepositoryException {
        in(sitePath, (node, session) -> {
            // Idle releases the claim made by tryBegin while the pages, counts and sync date of
            // the previous run stay as they were.
            node.setProperty(P_STATUS, STATUS_IDLE);
            node.setProperty(P_MESSAGE, message);
            session.save();
            return null;
        });
    }

    /** The sites whose daily sync is enabled and fully configured. */
    public static List<Scheduled> scheduled() throws RepositoryException {
        return JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, DEFAULT_WORKSPACE, null, session -> {
            final List<Scheduled> out = new ArrayList<>();
            final JCRNodeWrapper sites;
            try {
                sites = session.getNode("/sites");
            } catch (PathNotFoundException e) {
                return out;
            }
            for (NodeIterator it = sites.getNodes(); it.hasNext(); ) {
                final JCRNodeWrapper site = (JCRNodeWrapper) it.nextNode();
                final String rel = "geo-readiness/botrank";
                // Only real sites with a BotRank node count, and that node is read as is, without
                // the store setup done for single-site access.
                if (!site.isNodeType("jnt:virtualsite") || !site.hasNode(rel)) {
                    continue;
                }
                final Settings s = settingsOf(site.getNode(rel));
                // Sites enabled but missing connection, project or hosts are left out, so they get
                // no daily job.
                if (s.enabled && s.isComplete()) {
                    out.add(new Scheduled(site.getPath(), s.time, s.owner));
                }
            }
            return out;
        });
    }

    /** The node name of a page data — not bijective, the data carries jcrPath. */
    static String pageName(String jcrPath, String language) {
        try {
            // The hash of "path@language" gives a fixed-size name made of "p" and 64 hex digits,
            // so any path or language is a valid node name.
            final byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest((jcrPath + "@" + language).getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder("p");
            for (byte b : h) {
                // Each byte becomes two lowercase hex digits, high nibble first, so 0x3f gives
                // "3f".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 missing", e);
        }
    }

    private static <T> T in(String sitePath, Work<T> work) throws RepositoryException {
        // Never reach outside /sites through a forged client path.
        if (sitePath == null || !sitePath.matches("/sites/[A-Za-z0-9_-]+")) {
            throw new PathNotFoundException("not a site path");
        }
        return JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, DEFAULT_WORKSPACE, null, session -> {
            final JCRNodeWrapper site = session.getNode(sitePath);
            // The store node is created on first access, even by a read; a read that creates it is
            // left unsaved unless the work saves the session.
            final JCRNodeWrapper store = site.hasNode("geo-readiness")
                    ? site.getNode("geo-readiness") : site.addNode("geo-readiness", UNSTRUCTURED);
            // Marked no-live so the BotRank data stays in the default workspace and is not
            // published.
            if (!store.isNodeType("jmix:nolive")) {
                store.addMixin("jmix:nolive");
            }
            PrivateStore.protect(store);
            final JCRNodeWrapper node = store.hasNode(NODE) ? store.getNode(NODE) : store.addNode(NODE, UNSTRUCTURED);
            return work.run(node, session);
        });
    }

    private static Settings settingsOf(JCRNodeWrapper n) throws RepositoryException {
        final List<String> hosts = new ArrayList<>();
        if (n.hasProperty(P_HOSTS)) {
            for (Value v : n.getProperty(P_HOSTS).getValues()) {
                hosts.add(v.getString());
            }
        }
        // A stored wrong value must not schedule a job that can never be set.
        final String time = str(n, P_TIME, "06:30");
        return new Settings(
                str(n, P_CONNECTION, ""),
                str(n, P_PROJECT, ""),
                hosts,
                n.hasProperty(P_ENABLED) && n.getProperty(P_ENABLED).getBoolean(),
                time.matches("\\d{2}:\\d{2}") ? time : "06:30",
                str(n, P_OWNER, ""),
                jsonObject(n, P_MAPPINGS)
        );
    }

    private static String str(JCRNodeWrapper n, String p, String def) throws RepositoryException {
        return n.hasProperty(p) ? n.getProperty(p).getString() : def;
    }

    private static Object date(JCRNodeWrapper n, String p) throws RepositoryException {
        return n.hasProperty(p) ? n.getProperty(p).getDate().toInstant().toString() : JSONObject.NULL;
    }

    private static Object json(JCRNodeWrapper n, String p) throws RepositoryException {
        if (!n.hasProperty(p)) {
            return null;
        }
        try {
            final String raw = n.getProperty(p).getString().trim();
            // Text starting with "[" is read as an array, anything else as an object; unreadable
            // text gives null rather than an exception.
            return raw.startsWith("[") ? new JSONArray(raw) : new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject jsonObject(JCRNodeWrapper n, String p) throws RepositoryException {
        final Object v = json(n, p);
        // A missing, unreadable or array value becomes an empty object, so callers never get null.
        return v instanceof JSONObject ? (JSONObject) v : new JSONObject();
    }

    private static JSONArray jsonArray(JCRNodeWrapper n, String p) throws RepositoryException {
        final Object v = json(n, p);
        return v instanceof JSONArray ? (JSONArray) v : new JSONArray();
    }

    /** Whether the value is a valid language tag. */
    static boolean isLanguage(String language) {
        return SiteScope.isLanguage(language);
    }
}
