/*
 * Builds one site's citation report as a single JSON object from several reads through a
 * BotRankClient, sharing one Reads holder for the client, project, period and failure count. read
 * first runs readDomain for each host, filling the domainOf and domains maps; hosts then derives
 * per-host shares from those maps, so that loop must come first. Each remote read catches
 * BotRankException, increments the shared failure count and leaves its part empty or JSON null
 * instead of aborting the report. Arrays taken from responses are capped at MAX_ITEMS, and absent
 * numeric fields come out as JSON null rather than zero.
 */
package org.selveno.community.contentgovernance.geo.botrank;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Site-level citation reads: who cites what, through which engines, and how
 * the site's visibility is moving.
 *
 * <p>Every read here names the site explicitly.
 */
final class SiteCitations {

    /**
     * Used only by failed, at info level, so a failed read is logged but never rethrown.
     */
    private static final Logger logger = LoggerFactory.getLogger(SiteCitations.class);

    /** How many of the most-cited pages are reported. */
    static final int TOP_PAGES = 20;

    /** How many ranking neighbours to read. */
    static final int NEIGHBOURS = 3;

    /** Upper bound on the items taken from any array in a response. */
    static final int MAX_ITEMS = 60;

    /**
     * Checks shape only, as four, two and two digits, so 2024-02-30 passes while 2024-2-3 or a
     * date with a time suffix is dropped.
     */
    private static final Pattern DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    /**
     * Accepts up to four date parts and up to three time parts, each of one to four digits, as in
     * P1D or PT15M; a bare P also matches, which is why engines requires a length above one.
     */
    private static final Pattern DURATION = Pattern.compile(
            "P(?:\\d{1,4}[YMWD]){0,4}(?:T(?:\\d{1,4}[HMS]){1,3})?");

    private static final String AI_SURFACE = "aiSurface";
    private static final String AI_SURFACES = "aiSurfaces";
    private static final String CITATIONS = "citations";
    private static final String CITATION_COUNT = "citationCount";
    private static final String DOMAIN = "domain";
    private static final String SHARE = "shareOfCitations";
    private static final String SHARE_VARIATION = "shareOfCitationsVariation";
    private static final String SCORE = "visibilityScore";
    private static final String SCORE_VARIATION = "visibilityScoreVariation";
    private static final String ANSWERS = "analysedAnswerCount";
    private static final String VARIATION = "variation";
    private static final String REFRESH_INTERVAL = "refreshInterval";
    private static final String SHARE_OF = "share";
    private static final String SCORE_OF = "score";

    /**
     * Set to true for a domain BotRank reports as not cited, so hosts can tell a real zero from a
     * missing total.
     */
    private static final String NOT_CITED = "notCited";

    private static final String RANKING = "ranking";

    private SiteCitations() {
    }

    /** The client, project and period the reads use, and a count of failed reads. */
    static final class Reads {
        final BotRankClient client;
        final String project;
        final BotRankClient.Period period;
        /**
         * Raised by failed on every caught read error; read writes it last, so the reported count
         * covers every read made for the report.
         */
        int failures;

        Reads(BotRankClient client, String project, LocalDate start, LocalDate end) {
            this.client = client;
            this.project = project;
            // Built once so that every read in the report asks about the same window.
            this.period = BotRankClient.Period.between(start, end);
        }
    }

    /**
     * Reads everything about one site, tolerating the failure of any single
     * read: a missing engine score must not blank the citations beside it.
     */
    static JSONObject read(Reads reads, List<String> hosts,
            List<BotRankClient.CitedPage> recent, Function<String, PageResolver.Target> resolve) {

        // domainOf maps each host to the folded domain BotRank returns, and domains holds one
        // entry per domain; insertion order decides the order of the "domains" array.
        final Map<String, String> domainOf = new LinkedHashMap<>();
        final Map<String, JSONObject> domains = new LinkedHashMap<>();
        for (String host : hosts) {
            readDomain(reads, host, domainOf, domains);
        }

        final JSONObject out = new JSONObject();
        out.put("period", new JSONObject()
                .put("start", reads.period.start.toString())
                .put("end", reads.period.end.toString()));
        out.put("domains", new JSONArray(domains.values()));
        out.put("hosts", hosts(hosts, recent, domainOf, domains));
        out.put("topPages", topPages(recent, resolve));
        out.put("visibility", visibility(reads));
        out.put("engines", engines(reads));
        // Written after visibility and engines have run, so their failures are included in the
        // count.
        out.put("failures", reads.failures);
        return out;
    }

    /** Totals, neighbours and share history of the domain a host belongs to. */
    private static void readDomain(Reads reads, String host,
            Map<String, String> domainOf, Map<String, JSONObject> domains) {

        final JSONObject total;
        try {
            total = reads.client.siteRead(reads.project, host, "citation-total", reads.period, 0);
        } catch (BotRankException e) {
            // A not-cited answer is recorded under the host itself with notCited set and is not
            // counted as a failure; any other error leaves the host without a domainOf entry, so
            // hosts falls back to the host as its own domain, finds no entry and reports a null
            // share.
            if (BotRankClient.SITE_NOT_CITED.equals(e.type())) {
                // A real answer, not a failure.
                domainOf.put(host, host);
                domains.putIfAbsent(host, new JSONObject()
                        .put(DOMAIN, host).put(NOT_CITED, true));
            } else {
                failed(reads, "citation-total", e);
            }
            return;
        }

        final String domain = CitedUrls.foldHost(CitationSync.text(total.optString(DOMAIN, host)));
        domainOf.put(host, domain.isEmpty() ? host : domain);
        // Two hosts that fold to the same domain share one entry, so ranking and share history are
        // read only once for it; an empty domain maps the host to itself and adds no entry.
        if (domain.isEmpty() || domains.containsKey(domain)) {
            return;
        }

        // Counts default to 0 through optInt, while variations and shares go through integer and
        // number so that a missing value stays null instead of reading as zero.
        final JSONObject entry = new JSONObject()
                .put(DOMAIN, domain).put(NOT_CITED, false)
                .put(CITATIONS, total.optInt(CITATION_COUNT))
                .put(VARIATION, integer(total, "citationCountVariation"))
                .put(SHARE_OF, number(total, SHARE))
                .put("shareVariation", number(total, SHARE_VARIATION))
                .put("citedPages", total.optInt("citedPageCount"))
                .put("citedPagesVariation", integer(total, "citedPageCountVariation"));

        // A failed ranking or history read leaves an empty array inside an otherwise filled entry.
        entry.put(RANKING, ranking(reads, domain));
        entry.put("shareHistory", shareHistory(reads, domain));
        domains.put(domain, entry);
    }

    private static JSONArray ranking(Reads reads, String domain) {
        final JSONArray out = new JSONArray();
        try {
            // Only this read passes NEIGHBOURS; the other site reads pass 0.
            final JSONArray in = reads.client.siteRead(
                            reads.project, domain, RANKING, reads.period, NEIGHBOURS)
                    .optJSONArray(RANKING);
            for (int i = 0; in != null && i < in.length() && i < MAX_ITEMS; i++) {
                final JSONObject r = in.optJSONObject(i);
                if (r == null) {
                    continue;
                }
                out.put(new JSONObject()
                        .put(DOMAIN, CitationSync.text(r.optString(DOMAIN)))
                        .put("requested", r.optBoolean("isRequestedSite"))
                        .put("rank", r.optInt("rank"))
                        .put("rankVariation", integer(r, "rankVariation"))
                        .put(SHARE_OF, number(r, SHARE))
                        .put("shareVariation", number(r, SHARE_VARIATION)));
            }
        } catch (BotRankException e) {
            failed(reads, RANKING, e);
        }
        return out;
    }

    private static JSONArray shareHistory(Reads reads, String domain) {
        final JSONArray out = new JSONArray();
        try {
            final JSONArray in = reads.client.siteRead(
                            reads.project, domain, "citation-share-history", reads.period, 0)
                    .optJSONArray("days");
            for (int i = 0; in != null && i < in.length() && i < MAX_ITEMS; i++) {
                final JSONObject d = in.optJSONObject(i);
                // Rows without a well-formed date are skipped silently and are not counted as
                // failures.
                if (d != null && DAY.matcher(d.optString("date")).matches()) {
                    out.put(new JSONObject().put("date", d.optString("date"))
                            .put(SHARE_OF, number(d, SHARE)));
                }
            }
        } catch (BotRankException e) {
            failed(reads, "citation-share-history", e);
        }
        return out;
    }

    /** Observed citations per host, and the share each host's pages imply. */
    static JSONArray hosts(List<String> hosts, List<BotRankClient.CitedPage> recent,
            Map<String, String> domainOf, Map<String, JSONObject> domains) {

        final JSONArray out = new JSONArray();
        for (String host : hosts) {
            int citations = 0;
            int pages = 0;
            for (BotRankClient.CitedPage p : recent) {
                if (host.equals(CitedUrls.host(p.url))) {
                    citations += p.citations;
                    pages++;
                }
            }
            final String domain = domainOf.getOrDefault(host, host);
            final JSONObject d = domains.get(domain);

            // A share can only be said of a host when the total can be said of
            // the domain; anything else is an invented denominator.
            Object share = JSONObject.NULL;
            // The checks on citations and share rule out a zero denominator. Example: a domain
            // share of 0.12 over 300 citations, with 50 recent citations on this host, gives 50 *
            // 0.12 / 300 = 0.02.
            if (d != null && !d.optBoolean(NOT_CITED) && !d.isNull(SHARE_OF)
                    && d.optDouble(SHARE_OF) > 0 && d.optInt(CITATIONS) > 0) {
                share = citations * d.optDouble(SHARE_OF) / d.optInt(CITATIONS);
            }

            out.put(new JSONObject()
                    .put("host", host)
                    .put(DOMAIN, domain)
                    .put(CITATIONS, citations)
                    .put("citedPages", pages)
                    .put(SHARE_OF, share));
        }
        return out;
    }

    /** The most-cited pages, resolved to the pages Selveno actually has. */
    static JSONArray topPages(List<BotRankClient.CitedPage> recent,
            Function<String, PageResolver.Target> resolve) {

        final JSONArray out = new JSONArray();
        // Takes the first TOP_PAGES entries in the caller's order; nothing is sorted here, so the
        // caller decides which pages make the cut.
        for (int i = 0; i < recent.size() && i < TOP_PAGES; i++) {
            final BotRankClient.CitedPage p = recent.get(i);
            final JSONObject e = new JSONObject()
                    .put("url", CitationSync.text(p.url))
                    .put("rank", p.rank)
                    .put(CITATIONS, p.citations)
                    .put(VARIATION, p.variation == null ? JSONObject.NULL : p.variation);
            // An unresolved URL keeps its row but gets no jcrPath or language keys.
            final PageResolver.Target t = resolve.apply(p.url);
            if (t != null) {
                e.put("jcrPath", t.jcrPath).put("language", t.language);
            }
            out.put(e);
        }
        return out;
    }

    /** The headline score, its per-engine breakdown and its recent shape. */
    private static Object visibility(Reads reads) {
        try {
            // Two calls are made, the headline first and the daily series second; if either
            // throws, the whole visibility block becomes null, the headline already built
            // included, and only one failure is counted.
            final JSONObject score = reads.client.visibilityScore(reads.project, false, reads.period);
            final JSONObject out = new JSONObject()
                    .put(SCORE_OF, number(score, SCORE))
                    .put(VARIATION, number(score, SCORE_VARIATION))
                    .put("answers", score.optInt(ANSWERS))
                    .put("byEngine", scores(score.optJSONArray(AI_SURFACES), AI_SURFACE))
                    .put("byMarket", scores(score.optJSONArray("markets"), "market"));

            final JSONArray history = new JSONArray();
            final JSONArray days = reads.client.visibilityScore(reads.project, true, reads.period)
                    .optJSONArray("days");
            for (int i = 0; days != null && i < days.length() && i < MAX_ITEMS; i++) {
                final JSONObject d = days.optJSONObject(i);
                if (d == null || !DAY.matcher(d.optString("date")).matches()) {
                    continue;
                }
                history.put(new JSONObject().put("date", d.optString("date"))
                        .put(SCORE_OF, number(d, SCORE)));
            }
            return out.put("history", history);
        } catch (BotRankException e) {
            failed(reads, "visibility-score", e);
            return JSONObject.NULL;
        }
    }

    /**
     * key names the field that labels each row, aiSurface for engines or market for markets, so
     * one helper serves both breakdowns.
     */
    private static JSONArray scores(JSONArray in, String key) {
        final JSONArray out = new JSONArray();
        for (int i = 0; in != null && i < in.length() && i < MAX_ITEMS; i++) {
            final JSONObject o = in.optJSONObject(i);
            if (o != null) {
                out.put(new JSONObject()
                        .put("key", CitationSync.text(o.optString(key)))
                        .put(SCORE_OF, number(o, SCORE))
                        .put(VARIATION, number(o, SCORE_VARIATION))
                        .put("answers", o.optInt(ANSWERS)));
            }
        }
        return out;
    }

    /** The surfaces the project observes, with the refresh interval BotRank states for each. */
    static JSONArray engines(Reads reads) {
        final JSONArray out = new JSONArray();
        try {
            final JSONArray in = reads.client.project(reads.project).optJSONArray(AI_SURFACES);
            for (int i = 0; in != null && i < in.length() && i < MAX_ITEMS; i++) {
                final JSONObject o = in.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                // Only a well-formed ISO-8601 duration is passed on; anything else becomes null.
                final String interval = o.isNull(REFRESH_INTERVAL) ? "" : o.optString(REFRESH_INTERVAL, "");
                out.put(new JSONObject()
                        .put(AI_SURFACE, CitationSync.text(o.optString(AI_SURFACE)))
                        .put(REFRESH_INTERVAL, DURATION.matcher(interval).matches() && interval.length() > 1
                                ? interval : JSONObject.NULL));
            }
        } catch (BotRankException e) {
            failed(reads, "project", e);
        }
        return out;
    }

    /**
     * read names the call that failed and appears in the log next to the exception's type.
     */
    private static void failed(Reads reads, String read, BotRankException e) {
        reads.failures++;
        logger.info("BotRank site read {} failed: {} [{}]", read, e.getMessage(), e.type());
    }

    /**
     * Both an absent key and an explicit JSON null map to JSON null, keeping "unknown" apart from
     * 0.0.
     */
    private static Object number(JSONObject o, String key) {
        return !o.has(key) || o.isNull(key) ? JSONObject.NULL : o.optDouble(key);
    }

    /**
     * Same rule as number, for whole numbers read through optInt.
     */
    private static Object integer(JSONObject o, String key) {
        return !o.has(key) || o.isNull(key) ? JSONObject.NULL : o.optInt(key);
    }
}
