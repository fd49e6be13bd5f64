package org.selveno.community.contentgovernance.geo.botrank;

import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads from BotRank which pages of a site AI answers cite, over the last
 * thirty days and over all time, resolves them to Selveno pages and stores
 * the result on the site.
 *
 * <p>While BotRank is still collecting answers, the sync is postponed and
 * retried, up to {@link #MAX_ATTEMPTS} attempts and until
 * {@link #RETRY_UNTIL} Paris time.  A page whose details cannot be read
 * keeps its totals only, and the stored note says how many did.
 */
public final class CitationSync {

    private static final Logger logger = LoggerFactory.getLogger(CitationSync.class);

    /** The retry deadline is Paris time, whatever the timezone of the server. */
    public static final ZoneId PARIS = ZoneId.of("Europe/Paris");

    /** No retry is asked for past this time of day, Paris time. */
    static final LocalTime RETRY_UNTIL = LocalTime.of(10, 30);

    /** From this attempt on, the sync goes on even while BotRank is still refreshing. */
    public static final int MAX_ATTEMPTS = 8;

    /** The report covers the last thirty days of answers. */
    static final int DAYS = 30;

    /** How many of one page's URLs the details are read on, the most cited first. */
    static final int MAX_URLS_PER_PAGE = 5;

    /** How many page-detail reads may fail before the whole sync fails. */
    static final int MAX_PAGE_FAILURES = 20;

    /** The most cited pages whose details are read; the others keep their totals only. */
    static final int MAX_DETAILED_PAGES = 200;

    /** How often, in pages of detail, the running sync records a heartbeat. */
    static final int HEARTBEAT_EVERY = 10;

    /** The most unmatched URLs kept, the most cited first. */
    static final int MAX_UNRESOLVED = 100;

    /** Longest free text kept from what BotRank answers. */
    static final int MAX_TEXT = 500;

    private static final Pattern DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    private CitationSync() {
    }

    /** The outcome of one sync attempt. */
    public enum Outcome {
        /** The citations were stored. */
        DONE,
        /** BotRank was still refreshing: the sync is to be retried later. */
        RETRY,
        /** There was nothing to do: not connected, or already running. */
        SKIPPED,
        /** The sync failed, for the reason given. */
        FAILED
    }

    /** What {@link #run} did. */
    public static final class Result {
        public final Outcome outcome;
        public final String message;

        Result(Outcome outcome, String message) {
            this.outcome = outcome;
            this.message = message;
        }
    }

    /**
     * Syncs the citations of the site at $sitePath.
     *
     * @param baseUrl The root URL of Selveno on this server, used to resolve
     *                cited URLs to pages.
     */
    public static Result run(String sitePath, BotRankConnections connections, String baseUrl, int attempt, Clock clock) {
        // The settings are read before the lock is taken, so an unconnected site is skipped
        // without touching the running flag.
        CitationStore.Settings settings;
        try {
            settings = CitationStore.settings(sitePath);
        } catch (RepositoryException e) {
            return new Result(Outcome.FAILED, "the site settings could not be read");
        }
        if (!settings.isComplete()) {
            return new Result(Outcome.SKIPPED, "the site is not connected to BotRank");
        }
        // Assumes the path starts with "/sites/"; "/sites/acme" gives the key "acme".
        String siteKey = sitePath.substring("/sites/".length());
        BotRankConnection connection = connections.forSite(settings.connection, siteKey);

        // Only one sync of a site runs at a time.
        try {
            // From here on every exit goes through fail or finish, which record the end of the
            // run; returning without them would leave the site marked as running.
            if (!CitationStore.tryBegin(sitePath)) {
                return new Result(Outcome.SKIPPED, "a sync is already running");
            }
        } catch (RepositoryException e) {
            return new Result(Outcome.FAILED, "the sync could not start");
        }

        // Checked after the lock so that the failure is recorded on the site like any other failed
        // run.
        if (connection == null) {
            return fail(sitePath, "the connection \"" + settings.connection
                    + "\" is not available to this site");
        }
        try {
            return sync(sitePath, settings, connection.client(), baseUrl, attempt, clock);
        } catch (BotRankException e) {
            logger.warn("BotRank sync of {} failed: {} [{}]", sitePath, e.getMessage(), e.type());
            return fail(sitePath, e.getMessage());
        } catch (RepositoryException | RuntimeException e) {
            logger.warn("BotRank sync of {} failed: {}", sitePath, e.toString());
            return fail(sitePath, "the sync failed on the Selveno side; see the server log");
        }
    }

    private static Result sync(String sitePath, CitationStore.Settings settings, BotRankClient client,
                               String baseUrl, int attempt, Clock clock)
            throws BotRankException, RepositoryException {
        BotRankClient.Freshness fresh = client.freshness(settings.project);
        // The clock is turned to Paris time so both the deadline and the thirty-day window follow
        // Paris days, whatever the server zone.
        ZonedDateTime now = ZonedDateTime.now(clock.withZone(PARIS));
        // All three must hold to retry: still refreshing, attempts left, and before half past ten;
        // otherwise the sync goes on with what BotRank has.
        if (fresh.refreshing && attempt < MAX_ATTEMPTS
                && now.toLocalTime().isBefore(RETRY_UNTIL)) {
            CitationStore.postpone(sitePath, "BotRank is still collecting answers; the sync will retry in 30 minutes");
            return new Result(Outcome.RETRY, "BotRank is still collecting answers");
        }

        LocalDate today = now.toLocalDate();
        // DAYS - 1 because today counts: with today the 30th, start is the 1st, thirty days
        // inclusive.
        LocalDate start = today.minusDays(DAYS - 1L);

        List<String> hosts = hosts(settings.hosts);
        List<BotRankClient.CitedPage> recent = citedPages(client, settings.project, hosts,
                BotRankClient.Period.between(start, today));
        List<BotRankClient.CitedPage> ever = citedPages(client, settings.project, hosts,
                BotRankClient.Period.allTime());

        PageResolver resolver = PageResolver.build(sitePath, baseUrl, settings.mappings);
        // Both maps are keyed by the target key, so a page is the same entry in the recent and
        // all-time groupings.
        Map<String, Group> recentGroups = group(recent, hosts, resolver::resolve);
        Map<String, Group> everGroups = group(ever, hosts, resolver::resolve);
        // Unmatched URLs are taken from the all-time list only, which is expected to hold every
        // recent URL too.
        JSONArray unresolved = unresolved(ever, hosts, resolver::resolve);

        // rankOf is the number of distinct recent URLs, the denominator of each page's rank.
        Window window = new Window(client, settings.project, start, today, recent.size());
        List<JSONObject> pages = new ArrayList<>();

        // Recent entries are added first, ordered by recent citations; the all-time-only pages
        // follow.
        int skipped = recentEntries(sitePath, window, recentGroups, everGroups, pages);

        // Pages cited over all time and not once in the last thirty days.
        for (Group g : everGroups.values()) {
            if (!recentGroups.containsKey(g.key())) {
                // For these pages the recent count is overwritten to 0 after base, while
                // everCitations keeps the all-time total.
                JSONObject entry = base(g, g.citations);
                entry.put("recent", false).put("citations", 0).put("variation", JSONObject.NULL);
                pages.add(entry);
            }
        }

        // The site-wide reading: totals by engine and the history.
        CitationStore.heartbeat(sitePath);
        JSONObject site = SiteCitations.read(new SiteCitations.Reads(client, settings.project, start, today),
                hosts, recent, resolver::resolve);

        // An empty note means every read succeeded.
        String note = note(window.failures, skipped, site.optInt("failures"));
        CitationStore.finish(sitePath, pages, unresolved, fresh.latestCountedAnswerAt, note, site);
        logger.info("BotRank sync of {}: {} cited page(s), {} unmatched URL(s)",
                sitePath, pages.size(), unresolved.length());
        return new Result(Outcome.DONE, note);
    }

    /**
     * The cited pages of the project on our hosts, merged by URL and
     * ranked again among themselves.
     */
    static List<BotRankClient.CitedPage> citedPages(BotRankClient client, String project,
                                                    List<String> hosts, BotRankClient.Period period)
            throws BotRankException {
        // One request per host; a URL met twice keeps its first reading.
        Map<String, BotRankClient.CitedPage> byUrl = new LinkedHashMap<>();
        for (String host : hosts) {
            for (BotRankClient.CitedPage p : client.citedPages(project, host, hosts, period)) {
                byUrl.putIfAbsent(p.url, p);
            }
        }
        List<BotRankClient.CitedPage> merged = new ArrayList<>(byUrl.values());
        // Most cited first, ties broken by URL so the ranking is the same on every run.
        merged.sort(Comparator.comparingInt((BotRankClient.CitedPage p) -> p.citations).reversed()
                .thenComparing(p -> p.url));
        List<BotRankClient.CitedPage> ranked = new ArrayList<>(merged.size());
        for (int i = 0; i < merged.size(); i++) {
            BotRankClient.CitedPage p = merged.get(i);
            // Ranks are renumbered 1..n over the merged list, replacing the per-host ranks BotRank
            // gave.
            ranked.add(new BotRankClient.CitedPage(p.url, i + 1, p.citations, p.variation));
        }
        return ranked;
    }

    private static List<String> hosts(List<String> configured) {
        List<String> hosts = new ArrayList<>();
        for (String h : configured) {
            String f = CitedUrls.foldHost(h);
            // Hosts are folded before comparison so duplicates differing only in form are dropped;
            // at most ten are kept, and empty ones are ignored.
            if (!f.isEmpty() && !hosts.contains(f) && hosts.size() < CitationStore.MAX_HOSTS) {
                hosts.add(f);
            }
        }
        return hosts;
    }

    private static int recentEntries(String sitePath, Window window, Map<String, Group> recentGroups,
                                     Map<String, Group> everGroups, List<JSONObject> pages)
            throws BotRankException, RepositoryException {
        List<Group> byCitations = new ArrayList<>(recentGroups.values());
        // Sorted by recent citations so the MAX_DETAILED_PAGES cut keeps the most cited pages.
        byCitations.sort(Comparator.comparingInt((Group g) -> g.citations).reversed());
        int skipped = 0;
        for (int i = 0; i < byCitations.size(); i++) {
            Group g = byCitations.get(i);
            Group all = everGroups.get(g.key());
            // A recent page missing from the all-time grouping falls back to its recent count.
            int everCitations = all == null ? g.citations : all.citations;
            if (i < MAX_DETAILED_PAGES) {
                pages.add(recentEntry(window, g, everCitations));
                // i starts at 0, so the first detailed page also records a heartbeat, then every
                // tenth.
                if (i % HEARTBEAT_EVERY == 0) {
                    CitationStore.heartbeat(sitePath);
                }
            } else {
                JSONObject entry = base(g, everCitations);
                entry.put("recent", true).put("rankOf", window.rankOf)
                        .put("variation", JSONObject.NULL);
                // Pages past the cut are marked so the note and the dashboard can tell them from
                // pages whose reads failed.
                entry.put("detailsSkipped", true);
                pages.add(entry);
                skipped++;
            }
        }
        return skipped;
    }

    private static String note(int failures, int skipped, int siteFailures) {
        List<String> notes = new ArrayList<>();
        if (siteFailures > 0) {
            notes.add(siteFailures + " site-level read(s) failed: the dashboard shows what BotRank answered");
        }
        if (failures > 0) {
            notes.add(failures + " page(s) kept their totals only: BotRank did not answer for their details");
        }
        if (skipped > 0) {
            notes.add(skipped + " less cited page(s) kept their totals only: details are read for the "
                    + MAX_DETAILED_PAGES + " most cited pages");
        }
        // Notes are joined with ". "; with none the result is the empty string.
        return String.join(". ", notes);
    }

    /** The reporting period, and the count of detail reads that failed in it. */
    static final class Window {
        final BotRankClient client;
        final String project;
        final LocalDate start;
        final LocalDate end;
        final int rankOf;
        /**
         * Mutable: recentEntry increments it on every tolerated failure across all pages of one
         * run.
         */
        int failures;

        Window(BotRankClient client, String project, LocalDate start, LocalDate end, int rankOf) {
            this.client = client;
            this.project = project;
            this.start = start;
            this.end = end;
            this.rankOf = rankOf;
        }
    }

    /**
     * Reads the thirty days of one cited page.  A page whose details
     * BotRank could not give (a transient error or a 404) keeps its totals
     * only; any other error is thrown.
     */
    static JSONObject recentEntry(Window w, Group g, int everCitations) throws BotRankException {
        JSONObject entry = base(g, everCitations);
        entry.put("recent", true).put("rankOf", w.rankOf).put("variation", JSONObject.NULL);
        try {
            // details may have written part of the entry before throwing; the fields it already
            // set stay.
            details(w, g, entry);
        } catch (BotRankException e) {
            // Only transient errors and 404 are tolerated; anything else, such as an
            // authentication error, ends the whole sync.
            if (!e.isTransient() && e.status() != 404) {
                throw e;
            }
            w.failures++;
            entry.put("variation", JSONObject.NULL).put("detailsMissing", true);
            // The 21st tolerated failure ends the sync, keeping the type and status of the last
            // error.
            if (w.failures > MAX_PAGE_FAILURES) {
                throw new BotRankException(e.type(), e.status(), "too many pages could not be read: "
                        + e.getMessage());
            }
        }
        return entry;
    }

    /** A Selveno page and the cited URLs that resolve to it. */
    static final class Group {
        final PageResolver.Target target;
        final List<BotRankClient.CitedPage> urls = new ArrayList<>();
        int citations;
        /**
         * Starts at 0, not null, so that sums build up; it turns null for good once a URL without
         * variation is added.
         */
        Integer variation = 0;
        /**
         * MAX_VALUE stands for no rank and is written as null by base.
         */
        int rank = Integer.MAX_VALUE;

        Group(PageResolver.Target target) {
            this.target = target;
        }

        String key() {
            return target.key();
        }

        void add(BotRankClient.CitedPage p) {
            urls.add(p);
            citations += p.citations;
            // The variation of the page is unknown as soon as one of its
            // URLs has none.
            variation = (variation == null || p.variation == null)
                    ? null : variation + p.variation;
            rank = Math.min(rank, p.rank);
        }

        /** The URLs most cited first: the ones the details are read on. */
        List<BotRankClient.CitedPage> byCitations() {
            List<BotRankClient.CitedPage> out = new ArrayList<>(urls);
            out.sort(Comparator.comparingInt((BotRankClient.CitedPage p) -> p.citations).reversed());
            return out;
        }
    }

    static Map<String, Group> group(List<BotRankClient.CitedPage> list, List<String> hosts,
                                    Function<String, PageResolver.Target> resolve) {
        Map<String, Group> out = new LinkedHashMap<>();
        for (BotRankClient.CitedPage p : list) {
            if (!CitedUrls.onHosts(CitedUrls.host(p.url), hosts)) {
                // URLs of other hosts are left out.
                continue;
            }
            PageResolver.Target t = resolve.apply(p.url);
            // URLs that do not resolve are left out here and collected by unresolved instead.
            if (t != null) {
                out.computeIfAbsent(t.key(), k -> new Group(t)).add(p);
            }
        }
        return out;
    }

    static JSONArray unresolved(List<BotRankClient.CitedPage> ever, List<String> hosts,
                                Function<String, PageResolver.Target> resolve) {
        List<BotRankClient.CitedPage> left = new ArrayList<>();
        for (BotRankClient.CitedPage p : ever) {
            if (CitedUrls.onHosts(CitedUrls.host(p.url), hosts) && resolve.apply(p.url) == null) {
                left.add(p);
            }
        }
        left.sort(Comparator.comparingInt((BotRankClient.CitedPage p) -> p.citations).reversed());
        JSONArray out = new JSONArray();
        for (int i = 0; i < left.size() && i < MAX_UNRESOLVED; i++) {
            out.put(new JSONObject().put("url", text(left.get(i).url))
                    .put("citations", left.get(i).citations));
        }
        return out;
    }

    private static JSONObject base(Group g, int everCitations) {
        JSONObject e = new JSONObject();
        e.put("jcrPath", g.target.jcrPath);
        e.put("language", g.target.language);
        e.put("via", g.target.via);
        JSONArray urls = new JSONArray();
        for (BotRankClient.CitedPage p : g.byCitations()) {
            urls.put(text(p.url));
        }
        e.put("urls", urls);
        e.put("citations", g.citations);
        e.put("variation", g.variation == null ? JSONObject.NULL : g.variation);
        e.put("rank", g.rank == Integer.MAX_VALUE ? JSONObject.NULL : g.rank);
        e.put("everCitations", everCitations);
        return e;
    }

    private static void details(Window w, Group g, JSONObject entry)
            throws BotRankException {
        BotRankClient.Period current = BotRankClient.Period.between(w.start, w.end);
        // Covers the previous thirty days as well: with the period 1st to 30th, it runs from
        // thirty days before the 1st to the 30th.
        BotRankClient.Period both = BotRankClient.Period.between(w.start.minusDays(DAYS), w.end);

        // Prompts, tags and co-cited pages are read for the most cited URL;
        // engines and history are summed over the most cited URLs.
        List<BotRankClient.CitedPage> urls = g.byCitations();
        // Groups are built only by adding a URL, so the list is never empty here.
        String best = urls.get(0).url;

        // TreeMap keeps days in ISO order, which the loop below relies on to compare days as
        // strings.
        Map<String, Integer> surfaces = new TreeMap<>();
        Map<String, Integer> days = new TreeMap<>();
        // Two reads per URL for at most five URLs: up to ten requests per page before the three on
        // the best URL.
        for (int i = 0; i < urls.size() && i < MAX_URLS_PER_PAGE; i++) {
            String url = urls.get(i).url;
            addSurfaces(w.client.pageRead(w.project, "citation-total", url, current, 0)
                    .optJSONArray("aiSurfaces"), surfaces);
            // The history reaches thirty days further back, to tell
            // whether there is a previous period to compare with.
            addDays(w.client.pageRead(w.project, "citation-history", url, both, 0)
                    .optJSONArray("days"), days);
        }

        JSONArray aiSurfaces = new JSONArray();
        surfaces.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(e -> aiSurfaces.put(new JSONObject().put("aiSurface", e.getKey())
                        .put("citationCount", e.getValue())));
        entry.put("aiSurfaces", aiSurfaces);

        String startDay = w.start.toString();
        JSONArray history = new JSONArray();
        int previousRunDays = 0;
        for (Map.Entry<String, Integer> e : days.entrySet()) {
            // Days before the period are only counted, not kept.
            if (e.getKey().compareTo(startDay) < 0) {
                previousRunDays++;
                continue;
            }
            history.put(new JSONObject().put("date", e.getKey()).put("citationCount", e.getValue()));
        }
        // The variations are shown only when there are days before the
        // period to measure them against.
        boolean trusted = previousRunDays > 0;
        entry.put("history", history);
        entry.put("previousRunDays", previousRunDays);
        // Page variation is null whenever no earlier day was found, even if BotRank gave one.
        entry.put("variation", trusted && g.variation != null ? g.variation : JSONObject.NULL);
        entry.put("prompts", prompts(w.client.pageRead(w.project, "prompts", best, current, 20)
                .optJSONArray("prompts"), trusted));
        entry.put("tags", tags(w.client.pageRead(w.project, "tags", best, current, 10)
                .optJSONArray("tags"), trusted));
        entry.put("coCited", coCited(w.client.pageRead(w.project, "co-cited", best, current, 10)
                .optJSONArray("coCitedPages"), trusted));

        entry.put("period", new JSONObject().put("start", startDay).put("end", w.end.toString()));
    }

    private static void addSurfaces(JSONArray s, Map<String, Integer> surfaces) {
        for (int j = 0; s != null && j < s.length(); j++) {
            JSONObject o = s.optJSONObject(j);
            if (o != null) {
                // Citation counts of the same engine across the page's URLs are summed.
                surfaces.merge(text(o.optString("aiSurface")), o.optInt("citationCount"), Integer::sum);
            }
        }
    }

    private static void addDays(JSONArray d, Map<String, Integer> days) {
        for (int j = 0; d != null && j < d.length(); j++) {
            JSONObject o = d.optJSONObject(j);
            // Only well-formed yyyy-mm-dd dates are kept, which the string comparison against
            // startDay requires.
            if (o != null && DAY.matcher(o.optString("date")).matches()) {
                days.merge(o.optString("date"), o.optInt("citationCount"), Integer::sum);
            }
        }
    }

    // ---- Copies of what BotRank answered, with its free text shortened ----

    static JSONArray prompts(JSONArray in, boolean trusted) {
        JSONArray out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject p = in.optJSONObject(i);
            if (p == null) continue;
            JSONArray surfaces = new JSONArray();
            JSONArray s = p.optJSONArray("aiSurfaces");
            for (int j = 0; s != null && j < s.length(); j++) {
                JSONObject o = s.optJSONObject(j);
                if (o != null) {
                    surfaces.put(new JSONObject().put("aiSurface", text(o.optString("aiSurface")))
                            .put("citationCount", o.optInt("citationCount")));
                }
            }
            out.put(new JSONObject().put("id", text(p.optString("id")))
                    .put("text", text(p.optString("text")))
                    .put("market", text(p.optString("market")))
                    .put("citationCount", p.optInt("citationCount"))
                    .put("variation", variation(p, trusted))
                    .put("aiSurfaces", surfaces)
                    .put("lastCitationDay", text(p.optString("lastCitationDay"))));
        }
        return out;
    }

    static JSONArray tags(JSONArray in, boolean trusted) {
        JSONArray out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject t = in.optJSONObject(i);
            if (t != null) {
                out.put(new JSONObject().put("id", text(t.optString("id")))
                        .put("name", text(t.optString("name")))
                        .put("promptCount", t.optInt("promptCount"))
                        .put("citationCount", t.optInt("citationCount"))
                        .put("variation", variation(t, trusted)));
            }
        }
        return out;
    }

    static JSONArray coCited(JSONArray in, boolean trusted) {
        JSONArray out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject c = in.optJSONObject(i);
            if (c != null) {
                out.put(new JSONObject().put("url", text(c.optString("url")))
                        .put("sharedAnswerCount", c.optInt("sharedAnswerCount"))
                        .put("citationCount", c.optInt("citationCount"))
                        .put("variation", variation(c, trusted))
                        .put("averageRank", c.isNull("averageRank")
                                ? JSONObject.NULL : c.optDouble("averageRank"))
                        .put("requestedPageAverageRank", c.isNull("requestedPageAverageRank")
                                ? JSONObject.NULL : c.optDouble("requestedPageAverageRank"))
                        .put("outrankingAnswerCount", c.optInt("outrankingAnswerCount")));
            }
        }
        return out;
    }

    private static Object variation(JSONObject o, boolean trusted) {
        // Without a previous period to compare with, no variation is shown.
        return trusted && o.has("citationCountVariation") && !o.isNull("citationCountVariation")
                ? o.optInt("citationCountVariation") : JSONObject.NULL;
    }

    /** Free text from BotRank, cut to {@link #MAX_TEXT} characters; null becomes empty. */
    static String text(String s) {
        if (s == null) {
            return "";
        }
        // Cuts at MAX_TEXT chars, which may split a surrogate pair at the boundary.
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }

    private static Result fail(String sitePath, String message) {
        try {
            // A failure to record the failure is only logged; the caller still gets FAILED with
            // the message.
            CitationStore.fail(sitePath, message);
        } catch (RepositoryException e) {
            logger.warn("Could not record the failed BotRank sync of {}", sitePath);
        }
        return new Result(Outcome.FAILED, message);
    }
}
