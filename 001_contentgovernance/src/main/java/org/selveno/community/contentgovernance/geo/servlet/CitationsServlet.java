/*
 * Serves the AI-citation (BotRank) data of one page or a whole site and runs the site's citation
 * settings actions. GET goes to read or readSite depending on the scope parameter, and POST goes
 * to settings, which parses a JSON body and switches on its action field. All three entry paths
 * resolve the site through site(). That method answers 403 when the site is missing or unreadable,
 * or when the module is switched off. Page checks use the current user's JCR sessions in the
 * default and live workspaces. Remote project listings and manual syncs are rate limited per user
 * key within a ten-minute window.
 */
package org.selveno.community.contentgovernance.geo.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.AccessDeniedException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.community.contentgovernance.geo.botrank.BotRankConnection;
import org.selveno.community.contentgovernance.geo.botrank.BotRankConnections;
import org.selveno.community.contentgovernance.geo.botrank.BotRankException;
import org.selveno.community.contentgovernance.geo.botrank.CitationScheduler;
import org.selveno.community.contentgovernance.geo.botrank.CitationStore;
import org.selveno.community.contentgovernance.geo.botrank.CitationsAccess;
import org.selveno.community.contentgovernance.geo.botrank.CitedUrls;
import org.selveno.community.contentgovernance.geo.util.SiteScope;
import org.selveno.community.contentgovernance.util.Locales;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.usermanager.SelvenoUser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** AI citations (BotRank) endpoint of the dashboard. GET reads the citation state of a page or,
 *  with {@code scope=site}, of a whole site; POST carries the settings actions, each allowed only
 *  to users who may change the site's settings, with the module switch checked first. All
 *  repository reads run on the current user's session. */
@Component(service = {HttpServlet.class, Servlet.class}, property = {
        "alias=/content-governance/geo/citations",
        "service.description=GEO readiness - BotRank citations",
        "service.vendor=Selveno Solutions Group SA"}, immediate = true)
public class CitationsServlet extends GeoServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(CitationsServlet.class);

    // Upper bound handed to jsonBody when the POST body is read: 65536 bytes, i.e. 64 KiB.
    private static final int MAX_BODY = 65536;
    // 600_000 ms is ten minutes, the window shared by both rate limits in this servlet.
    private static final long WINDOW_MS = 600_000;
    // Applies only to project listings, which call the remote service; manual syncs use a separate
    // key and a limit of 6.
    private static final int MAX_REMOTE_CALLS = 20; // per user per window
    // A project id is 1 to 64 ASCII letters, digits, underscores or hyphens; anything else rejects
    // the whole save.
    private static final Pattern PROJECT = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    // One lowercase DNS label: a letter or digit at each end, hyphens only inside, 1 to 63
    // characters (1 + up to 61 + 1); uppercase letters never match.
    private static final Pattern HOST_LABEL = Pattern.compile("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?");

    // STATUS is both a key in the JSON responses and the name of the POST action that returns the
    // site status.
    private static final String STATUS = "status";
    private static final String CITED_PAGES = "citedPages";
    private static final String LANGUAGE = "language";
    private static final String JCR_PATH = "jcrPath";
    private static final String OPERATION_FAILED = "operation failed";
    private static final String SYNCED_AT = "syncedAt";
    private static final String LATEST_ANSWER_AT = "latestAnswerAt";
    private static final String CONFIGURED = "configured";

    private static final String HOSTS = "hosts";
    /** Daily sync time, HH:mm. */
    private static final Pattern TIME = Pattern.compile("([01]\\d|2[0-3]):[0-5]\\d");

    // Injected once through the activating constructor; it lists the connections visible to a site
    // key, looks one up by id within a site, and reports a connection's problem.
    private final transient BotRankConnections connections;

    @Activate
    public CitationsServlet(@Reference BotRankConnections connections) {
        this.connections = connections;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
            if ("site".equals(req.getParameter("scope"))) {
                readSite(req, resp);
            } else {
                read(req, resp);
            }
        } catch (IOException | RuntimeException e) {
            // Only reached when the response itself cannot be written, so the failure is logged at
            // debug level and nothing more is sent.
            logger.debug("could not write the citations read", e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        try {
            settings(req, resp);
        } catch (IOException | RuntimeException e) {
            // As in doGet, errors are written by settings itself; this catch only covers a failed
            // write of that response.
            logger.debug("could not write the citations settings response", e);
        }
    }

    // Checks run in a fixed order: signed-in user, well-formed path and language, site access and
    // module switch, then page readability. The first failing check writes the response and stops.
    private void read(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            if (requireUser(resp) == null) {
                return;
            }
            String path = req.getParameter("path");
            String language = req.getParameter(LANGUAGE);
            if (!isWellFormed(path, language, resp)) {
                return;
            }
            CitationsAccess.Site site = site(path, language, resp);
            if (site == null) {
                return;
            }
            // The page must be readable by the current user in the requested language.
            if (resolvePage(path, language) == null) {
                // Uses the same 403 text as a missing site, so a caller cannot tell a missing page
                // from an unreadable one.
                deny(resp, 403, "cannot read node");
                return;
            }
            CitationStore.Settings settings = CitationStore.settings(site.path);
            JSONObject out = new JSONObject();
            out.put("canConfigure", site.mayChangeSettings);
            // When the settings are incomplete or disabled, only canConfigure and configured=false
            // are returned and the stored status is never read.
            if (!settings.isComplete() || !settings.enabled) {
                out.put(CONFIGURED, false);
                writeJson(resp, 200, out);
                return;
            }
            JSONObject status = CitationStore.status(site.path);
            out.put(CONFIGURED, true);
            // JSONObject.get throws when a key is absent; that runtime exception ends in the 500
            // branch below.
            out.put(STATUS, status.get(STATUS));
            out.put(SYNCED_AT, status.get(SYNCED_AT));
            out.put(LATEST_ANSWER_AT, status.get(LATEST_ANSWER_AT));
            out.put(CITED_PAGES, status.get(CITED_PAGES));
            // Publication is checked separately in the live workspace, while the page itself was
            // resolved in the default workspace.
            out.put("published", isPublished(path, language));
            JSONObject page = CitationStore.page(site.path, path, language);
            // JSONObject.NULL keeps the key in the output as a JSON null, because org.json drops a
            // key whose value is Java null.
            out.put("page", page == null ? JSONObject.NULL : page);
            writeJson(resp, 200, out);
        } catch (RepositoryException | RuntimeException e) {
            logger.warn("citations read failed: {}", e.toString());
            deny(resp, 500, OPERATION_FAILED);
        }
    }

    private void readSite(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            // The site path comes from requireDashboard, not from the request's path parameter.
            // The language is taken as given and is used only for site access and as the fallback
            // language of top pages.
            String sitePath = requireDashboard(req, resp);
            if (sitePath == null) {
                return;
            }
            String language = req.getParameter(LANGUAGE);
            CitationsAccess.Site site = site(sitePath, language, resp);
            if (site == null) {
                return;
            }
            CitationStore.Settings settings = CitationStore.settings(site.path);
            JSONObject out = new JSONObject();
            out.put("canConfigure", site.mayChangeSettings);
            if (!settings.isComplete() || !settings.enabled) {
                out.put(CONFIGURED, false);
                writeJson(resp, 200, out);
                return;
            }
            JSONObject status = CitationStore.status(site.path);
            out.put(CONFIGURED, true);
            out.put(STATUS, status.get(STATUS));
            out.put(SYNCED_AT, status.get(SYNCED_AT));
            out.put(LATEST_ANSWER_AT, status.get(LATEST_ANSWER_AT));
            out.put(CITED_PAGES, status.get(CITED_PAGES));
            // Only the number of unresolved entries is sent, not the list itself.
            out.put("unresolved", status.getJSONArray("unresolved").length());
            out.put(HOSTS, new JSONArray(settings.hosts));
            JSONObject summary = CitationStore.site(site.path);
            // readableTopPages edits the topPages array inside summary in place, so the filtered
            // entries are what gets written just below.
            JSONArray top = summary == null ? null : summary.optJSONArray("topPages");
            readableTopPages(top, language);
            out.put("site", summary == null ? JSONObject.NULL : summary);
            writeJson(resp, 200, out);
        } catch (RepositoryException | RuntimeException e) {
            logger.warn("citations site read failed: {}", e.toString());
            deny(resp, 500, OPERATION_FAILED);
        }
    }

    /** Adds the title to every most-cited entry whose page the current user can read, and drops the
     *  page path and language from the others. */
    private static void readableTopPages(JSONArray pages, String language) {
        // A null array makes the loop run zero times; entries that are not objects or have no
        // jcrPath are left untouched.
        for (int i = 0; pages != null && i < pages.length(); i++) {
            JSONObject p = pages.optJSONObject(i);
            if (p == null || !p.has(JCR_PATH)) {
                continue;
            }
            // The entry's own language wins, and the request language is only the fallback. For
            // example, an entry with language "fr" is resolved in French even for an English
            // request.
            String pageLanguage = p.optString(LANGUAGE, language);
            // An entry whose language fails SiteScope.isLanguage is treated like an unreadable
            // page, so its path and language are removed.
            JCRNodeWrapper node = SiteScope.isLanguage(pageLanguage)
                    ? resolvePage(p.optString(JCR_PATH), pageLanguage) : null;
            if (node != null) {
                p.put("title", node.getDisplayableName());
            } else {
                p.remove(JCR_PATH);
                p.remove(LANGUAGE);
            }
        }
    }

    // Order matters here: user, body, path and language, site and module switch, then settings
    // rights. The action runs only after all of them pass, and the language defaults to "en" when
    // the body has none.
    private void settings(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            SelvenoUser user = requireUser(resp);
            if (user == null) {
                return;
            }
            JSONObject body = jsonBody(req, resp, MAX_BODY);
            if (body == null) {
                return;
            }
            String path = body.optString("path", "");
            String language = body.optString(LANGUAGE, "en");
            if (!isWellFormed(path, language, resp)) {
                return;
            }
            CitationsAccess.Site site = site(path, language, resp);
            if (site == null) {
                return;
            }
            if (!site.mayChangeSettings) {
                deny(resp, 403, "site administration required");
                return;
            }
            String action = body.optString("action", "");
            // A missing action becomes "" and falls to the default branch, which answers 400.
            switch (action) {
                case STATUS -> writeJson(resp, 200, status(site));
                case "projects" -> projects(site, user, body, resp);
                case "save" -> save(site, user, body, resp);
                case "syncNow" -> syncNow(site, user, resp);
                case "map" -> map(site, body, language, resp);
                case "unmap" -> unmap(site, body, resp);
                default -> deny(resp, 400, "unknown action");
            }
        } catch (RepositoryException | RuntimeException e) {
            logger.warn("citations settings failed: {}", e.toString());
            deny(resp, 500, OPERATION_FAILED);
        }
    }

    private static CitationsAccess.Site site(String path, String language, HttpServletResponse resp)
            throws IOException, RepositoryException {
        CitationsAccess.Site site;
        try {
            // Not found and access denied are caught here. Any other RepositoryException
            // propagates to the caller's 500 branch.
            site = CitationsAccess.siteOf(path, language);
        } catch (PathNotFoundException | AccessDeniedException e) {
            // Missing and unreadable get the same answer.
            deny(resp, 403, "cannot read node");
            return null;
        }
        // The module switch is checked here, before any read or action runs.
        if (!site.moduleEnabled) {
            // The type field "switchedOff" lets a client tell this 403 apart from an access
            // refusal.
            writeJson(resp, 403, new JSONObject().put("error", "AI citations are switched off for this site")
                    .put("type", "switchedOff"));
            return null;
        }
        return site;
    }

    // Starts from the stored status and adds the connections visible to the site key, the site's
    // server names, the next scheduled run and the host and mapping limits.
    private JSONObject status(CitationsAccess.Site site) throws RepositoryException {
        JSONObject out = CitationStore.status(site.path);
        JSONArray list = new JSONArray();
        for (BotRankConnection c : connections.visibleTo(site.key)) {
            list.put(new JSONObject().put("id", c.id()).put("label", c.label())
                    .put("problem", connections.problemOf(c) == null ? JSONObject.NULL : connections.problemOf(c)));
        }
        out.put("connections", list);
        out.put("serverNames", new JSONArray(site.serverNames));
        Date next = CitationScheduler.nextRun(site.path);
        // The next run is sent as an ISO-8601 instant string, or null when nothing is scheduled.
        out.put("nextRun", next == null ? JSONObject.NULL : next.toInstant().toString());
        out.put("limits", new JSONObject().put(HOSTS, CitationStore.MAX_HOSTS).put("mappings", CitationStore.MAX_MAPPINGS));
        return out;
    }

    private void projects(CitationsAccess.Site site, SelvenoUser user, JSONObject body, HttpServletResponse resp)
            throws IOException {
        // Only connections visible to this site's key are found, so an id belonging to another
        // site also answers 404.
        BotRankConnection c = connections.forSite(body.optString("connection", ""), site.key);
        if (c == null) {
            deny(resp, 404, "unknown connection");
            return;
        }
        // The rate limit is consulted only after the connection is found, just before the remote
        // call.
        if (!rateLimitOk(user.getUserKey(), WINDOW_MS, MAX_REMOTE_CALLS)) {
            deny(resp, 429, "rate limit");
            return;
        }
        try {
            JSONArray list = new JSONArray();
            c.client().projects().forEach(p -> list.put(
                    new JSONObject().put("id", p.id).put("name", p.name)));
            writeJson(resp, 200, new JSONObject().put("projects", list));
        } catch (BotRankException e) {
            // Remote failures answer 502 with the exception's message and type, instead of the
            // generic 500.
            writeJson(resp, 502, new JSONObject().put("error", e.getMessage()).put("type", e.type()));
        }
    }

    private void save(CitationsAccess.Site site, SelvenoUser user, JSONObject body, HttpServletResponse resp)
            throws IOException, RepositoryException {
        // Every field is validated before anything is stored.
        String connection = body.optString("connection", "");
        // An unknown connection id answers 400 here, whereas projects answers 404 for the same
        // case.
        BotRankConnection c = connections.forSite(connection, site.key);
        if (c == null) {
            deny(resp, 400, "unknown connection");
            return;
        }
        String project = body.optString("project", "");
        if (!PROJECT.matcher(project).matches()) {
            deny(resp, 400, "invalid project");
            return;
        }
        List<String> hosts = hosts(body.optJSONArray(HOSTS));
        if (hosts == null) {
            deny(resp, 400, "invalid host");
            return;
        }
        // An empty list also covers a missing or null hosts array, since hosts() returns an empty
        // list for that.
        if (hosts.isEmpty() || hosts.size() > CitationStore.MAX_HOSTS) {
            deny(resp, 400, "between 1 and 10 hosts");
            return;
        }
        // A missing time defaults to "06:30". A value like "23:59" passes, while "24:00" or "7:30"
        // is rejected.
        String time = body.optString("time", "06:30");
        if (!TIME.matcher(time).matches()) {
            deny(resp, 400, "invalid time");
            return;
        }
        boolean enabled = body.optBoolean("enabled", false);
        // The settings are stored before scheduling, and the returned settings supply the time and
        // owner used for the schedule.
        CitationStore.Settings s =
                CitationStore.saveSettings(site.path, connection, project, hosts, enabled, time, user.getLocalPath());
        try {
            if (s.enabled) {
                CitationScheduler.scheduleDaily(site.path, s.time, s.owner);
            } else {
                CitationScheduler.unschedule(site.path);
            }
        } catch (Exception e) {
            logger.warn("Could not schedule the BotRank sync of {}: {}", site.path, e.getMessage());
            // The settings stay saved when scheduling fails, which is why the message says so.
            deny(resp, 500, "saved, but the daily sync could not be scheduled");
            return;
        }
        // A successful save answers with the same payload as the status action, so the client can
        // refresh from it.
        writeJson(resp, 200, status(site));
    }

    /** Folds and validates the configured hosts, dropping empty and duplicate entries; null when
     *  any host is invalid, which rejects the whole save. */
    static List<String> hosts(JSONArray raw) {
        // For raw entries that fold to "a.example", "", "a.example" and "bad_host", the empty
        // entry and the duplicate are skipped, and the underscore fails HOST_LABEL, so the result
        // is null.
        List<String> hosts = new ArrayList<>();
        for (int i = 0; raw != null && i < raw.length(); i++) {
            String h = CitedUrls.foldHost(raw.optString(i));
            // Duplicates are found by linear search, which is adequate for a list as short as the
            // host limit allows.
            if (h.isEmpty() || hosts.contains(h)) {
                continue;
            }
            // One invalid host returns null at once, even when valid hosts were collected before
            // it.
            if (!isHostName(h)) {
                return null;
            }
            hosts.add(h);
        }
        return hosts;
    }

    static boolean isHostName(String h) {
        // 253 characters is the longest host name the check accepts; longer names fail before any
        // splitting.
        if (h.length() > 253) {
            return false;
        }
        // The -1 limit keeps empty trailing labels, so "example.com." gives "example", "com" and
        // "" and fails on the empty label. "a..b" fails the same way.
        String[] labels = h.split("\\.", -1);
        // A single label such as "localhost" is rejected, because at least one dot is required.
        if (labels.length < 2) {
            return false;
        }
        for (String label : labels) {
            if (!HOST_LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }

    private void syncNow(CitationsAccess.Site site, SelvenoUser user, HttpServletResponse resp)
            throws IOException, RepositoryException {
        CitationStore.Settings s = CitationStore.settings(site.path);
        // Only completeness is required here, not the enabled flag, so a manual sync can run while
        // the daily sync is off.
        if (!s.isComplete()) {
            deny(resp, 400, "the site is not connected yet");
            return;
        }
        // A sync whose stored status is already running answers 409 before any rate-limit check is
        // made.
        if (CitationStore.STATUS_RUNNING.equals(CitationStore.status(site.path).optString(STATUS))) {
            deny(resp, 409, "a sync is already running");
            return;
        }
        // The ":sync" suffix gives manual syncs their own counter, at most 6 per ten-minute
        // window, separate from project listings.
        if (!rateLimitOk(user.getUserKey() + ":sync", WINDOW_MS, 6)) {
            deny(resp, 429, "rate limit");
            return;
        }
        // Starts the sync as the caller and answers 202 without waiting for it.
        try {
            CitationScheduler.runOnce(site.path, user.getLocalPath(), 0L, 1);
        } catch (Exception e) {
            logger.warn("Could not start the BotRank sync of {}: {}", site.path, e.getMessage());
            deny(resp, 500, "the sync could not start");
            return;
        }
        // 202 means the sync was started; the status returned may not yet show it running.
        writeJson(resp, 202, status(site));
    }

    private void map(CitationsAccess.Site site, JSONObject body, String language, HttpServletResponse resp)
            throws IOException, RepositoryException {
        // CitedUrls.key returns null for a URL it cannot turn into a key, and that case is refused
        // the same way as a foreign host.
        String key = CitedUrls.key(body.optString("url", ""));
        CitationStore.Settings s = CitationStore.settings(site.path);
        // Mapping outside the configured domains is refused, not stored.
        if (key == null || !CitedUrls.onHosts(CitedUrls.host(key), s.hosts)) {
            deny(resp, 400, "the URL is not on a host of this site");
            return;
        }
        // The target is resolved in the request language as the current user, so an unreadable
        // target is refused like a missing one.
        JCRNodeWrapper target = resolvePage(body.optString("target", ""), language);
        String targetPath;
        try {
            targetPath = target != null && site.path.equals(target.getResolveSite().getPath())
                    ? target.getPath() : null;
        } catch (RepositoryException e) {
            targetPath = null;
        }
        if (targetPath == null) {
            deny(resp, 400, "the target is not a page of this site");
            return;
        }
        // The stored value is path@language, for example "/sites/acme/home/about@en". A false
        // return means the mapping limit was reached.
        if (!CitationStore.saveMapping(site.path, key, targetPath + "@" + language)) {
            deny(resp, 400, "too many mappings");
            return;
        }
        writeJson(resp, 200, status(site));
    }

    private void unmap(CitationsAccess.Site site, JSONObject body, HttpServletResponse resp)
            throws IOException, RepositoryException {
        // Removing a mapping needs only a parseable URL. It has no host or target check, and its
        // return value is ignored.
        String key = CitedUrls.key(body.optString("url", ""));
        if (key == null) {
            deny(resp, 400, "invalid URL");
            return;
        }
        CitationStore.saveMapping(site.path, key, null);
        writeJson(resp, 200, status(site));
    }

    /** Resolves a page or main resource under /sites in the default workspace, as the current user
     *  and in the given language; null when it is missing, unreadable or of another type. */
    private static JCRNodeWrapper resolvePage(String path, String language) {
        // Paths outside /sites/ are refused without a repository read.
        if (path == null || !path.startsWith("/sites/")) {
            return null;
        }
        try {
            JCRNodeWrapper n = JCRSessionFactory.getInstance()
                    .getCurrentUserSession("default", Locales.of(language)).getNode(path);
            // Other node types under /sites, such as folders or content items, count as not a
            // page.
            return n.isNodeType("jnt:page") || n.isNodeType("jmix:mainResource") ? n : null;
        } catch (RepositoryException e) {
            return null;
        }
    }

    /** Published means: readable by the current user in the live workspace, in this language. */
    private static boolean isPublished(String path, String language) {
        try {
            // Any node readable at this path counts as published; no node-type check is made in
            // the live workspace.
            JCRSessionFactory.getInstance().getCurrentUserSession("live", Locales.of(language)).getNode(path);
            return true;
        } catch (RepositoryException e) {
            return false;
        }
    }

}
