package org.selveno.community.contentgovernance.geo.botrank;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The BotRank REST client. Every call carries the API key and, when given, a
 * {@code Project-Id} header. Only reads; every body is capped, and every problem
 * is turned into a type and status.
 */
public class BotRankClient {

    /** A project on the BotRank side: the id it is called with, the name humans read. */
    public static final class Project {
        public final String id;
        public final String name;

        Project(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** One page BotRank cites, with its trend against the previous period. */
    public static final class CitedPage {
        public final String url;
        public final int rank;
        public final int citations;
        public final Integer variation;

        CitedPage(String url, int rank, int citations, Integer variation) {
            this.url = url;
            this.rank = rank;
            this.citations = citations;
            this.variation = variation;
        }
    }

    /** How fresh the visibility data is, and whether new answers are being counted. */
    public static final class Freshness {
        public final String latestCountedAnswerAt;
        public final boolean refreshing;

        Freshness(String latestCountedAnswerAt, boolean refreshing) {
            this.latestCountedAnswerAt = latestCountedAnswerAt;
            this.refreshing = refreshing;
        }
    }

    /** The period every BotRank read runs over; all-time when no range is chosen. */
    public static final class Period {
        final LocalDate start;
        final LocalDate end;

        private Period(LocalDate start, LocalDate end) {
            this.start = start;
            this.end = end;
        }

        public static Period between(LocalDate start, LocalDate end) {
            return new Period(start, end);
        }

        public static Period allTime() {
            return new Period(null, null);
        }

        void appendTo(StringBuilder query) {
            if (start == null) {
                param(query, "period", "all_time");
            } else {
                param(query, "startDate", start.toString());
                param(query, "endDate", end.toString());
            }
        }
    }

    public static final String SITE_NOT_CITED = "site-not-cited";

    /**
     * Hard ceiling on the pages the cited-pages crawl follows, so a backend that
     * never ends its cursor chain cannot keep a thread busy forever.
     */
    static final int MAX_LIST_PAGES = 50;

    private final String baseUrl;
    private final String apiKey;
    private final Transport transport;

    public BotRankClient(String baseUrl, String apiKey) {
        this(baseUrl, apiKey, BotRankClient::send);
    }

    BotRankClient(String baseUrl, String apiKey, Transport transport) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.apiKey = apiKey;
        this.transport = transport;
    }

    /** The projects the key can call. */
    public List<Project> projects() throws BotRankException {
        JSONArray arr = call("/projects", new StringBuilder(), null).optJSONArray("projects");
        List<Project> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i);
            // Projects without an id are dropped, because the id is what every later call sends;
            // the name falls back to the id.
            if (p != null && !p.optString("id").isEmpty()) {
                out.add(new Project(p.optString("id"), p.optString("name", p.optString("id"))));
            }
        }
        return out;
    }

    /** When new answers were last counted. */
    public Freshness freshness(String projectId) throws BotRankException {
        JSONObject o = call("/ai-visibility/data-freshness", new StringBuilder(), projectId);
        // A JSON null becomes Java null rather than the string "null" that optString would
        // otherwise yield.
        String latest = o.isNull("latestCountedAnswerAt") ? null : o.optString("latestCountedAnswerAt", null);
        return new Freshness(latest, o.optBoolean("refreshing", false));
    }

    /**
     * The pages BotRank has cited for one domain. Paginated: the cursor is
     * followed to its end, with a hard ceiling on the number of pages.
     */
    public List<CitedPage> citedPages(String projectId, String domain,
                                      List<String> hosts, Period period) throws BotRankException {
        List<CitedPage> out = new ArrayList<>();
        String cursor = null;
        // The loop stops at MAX_LIST_PAGES even when a cursor remains, so at most 50 pages of 100
        // entries (5000 pages cited) are returned.
        for (int page = 0; page < MAX_LIST_PAGES; page++) {
            // The query is rebuilt on every pass because only the cursor changes between pages,
            // and param appends to whatever is already in the builder.
            StringBuilder q = new StringBuilder();
            for (String h : hosts) {
                param(q, "host", h);
            }
            param(q, "limit", "100");
            period.appendTo(q);
            if (cursor != null) {
                param(q, "cursor", cursor);
            }
            JSONObject o = call("/ai-visibility/sites/" + segment(domain) + "/pages", q, projectId);
            addCitedPages(o.optJSONArray("pages"), out);
            // A JSON null, a missing key and an empty string all end the crawl.
            cursor = o.isNull("nextCursor") ? null : o.optString("nextCursor", null);
            if (cursor == null || cursor.isEmpty()) {
                break;
            }
        }
        return out;
    }

    private static void addCitedPages(JSONArray arr, List<CitedPage> out) {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i);
            // Entries without a URL are skipped, since a cited page is keyed by its URL.
            if (p == null || p.optString("url").isEmpty()) {
                continue;
            }
            // Variation stays null when the field is JSON null, so "no previous period" is kept
            // apart from a variation of 0.
            out.add(new CitedPage(p.optString("url"), p.optInt("rank"), p.optInt("citationCount"),
                    p.isNull("citationCountVariation") ? null : p.optInt("citationCountVariation")));
        }
    }

    /** A per-page read for one URL; {@code limit} is only sent when positive. */
    public JSONObject pageRead(String projectId, String route, String url, Period period,
                               int limit) throws BotRankException {
        StringBuilder q = new StringBuilder();
        param(q, "url", url);
        period.appendTo(q);
        if (limit > 0) {
            param(q, "limit", Integer.toString(limit));
        }
        return call("/ai-visibility/pages/" + route, q, projectId);
    }

    /** One project's details. */
    public JSONObject project(String projectId) throws BotRankException {
        return call("/projects/" + segment(projectId), new StringBuilder(), projectId);
    }

    /** A whole-site read for one domain. */
    public JSONObject siteRead(String projectId, String domain, String route, Period period,
                               int neighbours) throws BotRankException {
        StringBuilder q = new StringBuilder();
        period.appendTo(q);
        if (neighbours > 0) {
            param(q, "neighbourCount", Integer.toString(neighbours));
        }
        return call("/ai-visibility/sites/" + segment(domain) + "/" + route, q, projectId);
    }

    /** The visibility score, or its history. */
    public JSONObject visibilityScore(String projectId, boolean history, Period period)
            throws BotRankException {
        StringBuilder q = new StringBuilder();
        period.appendTo(q);
        return call("/ai-visibility/visibility-score" + (history ? "/history" : ""), q, projectId);
    }

    private static String segment(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private JSONObject call(String path, StringBuilder query, String projectId) throws BotRankException {
        // The query string is already encoded by param, so it is added as it stands.
        URI uri = URI.create(baseUrl + path + (query.length() == 0 ? "" : "?" + query));
        Response r;
        try {
            r = transport.get(uri, apiKey, projectId);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is thrown, so callers up the
            // stack still see the interruption.
            Thread.currentThread().interrupt();
            throw new BotRankException(BotRankException.UNREACHABLE, 0, "BotRank call interrupted");
        } catch (IOException e) {
            throw new BotRankException(BotRankException.UNREACHABLE, 0,
                    "BotRank did not answer (" + e.getClass().getSimpleName() + ")");
        }
        // Only 2xx bodies are parsed as answers; a 2xx body that is not a JSON object still
        // reports UNREACHABLE with its real status.
        if (r.status >= 200 && r.status < 300) {
            try {
                return new JSONObject(r.body);
            } catch (Exception e) {
                throw new BotRankException(BotRankException.UNREACHABLE, r.status,
                        "BotRank sent an unreadable answer");
            }
        }
        throw problem(r);
    }

    /**
     * A problem document, condensed to a slug, the status and the server's title; a
     * body that is not a problem document is reduced to its status alone.
     */
    static BotRankException problem(Response r) {
        String type = "http-" + r.status;
        String title = "BotRank refused the call (HTTP " + r.status + ")";
        try {
            JSONObject p = new JSONObject(r.body);
            String uri = p.optString("type", "");
            int slash = uri.lastIndexOf('/');
            // The slug is taken only when a character follows the last slash; it is lowercased and
            // kept to a-z, 0-9 and "-". For example ".../errors/Site-Not-Cited" gives
            // "site-not-cited".
            if (slash >= 0 && slash < uri.length() - 1) {
                type = uri.substring(slash + 1).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "");
            }
            String t = p.optString("title", "");
            // Titles over 120 characters are ignored, so the generic message is kept.
            if (!t.isEmpty() && t.length() <= 120) {
                title = t + " (HTTP " + r.status + ")";
            }
        } catch (Exception ignored) {
            // not a problem document: the status alone is the answer
        }
        return new BotRankException(type, r.status, title);
    }

    /** The transport, replaceable through the package-private constructor. */
    interface Transport {
        Response get(URI uri, String apiKey, String projectId) throws IOException, InterruptedException;
    }

    static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Largest answer body accepted. */
    static final int MAX_BODY_BYTES = 5 * 1024 * 1024;

    // Redirects are never followed, so the bearer key goes nowhere else.
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private static Response send(URI uri, String apiKey, String projectId)
            throws IOException, InterruptedException {
        HttpRequest.Builder b = HttpRequest.newBuilder(uri)
                .timeout(TIMEOUT)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .GET();
        // The Project-Id header is sent only when a project is given; the project listing call
        // passes null.
        Optional.ofNullable(projectId).ifPresent(p -> b.header("Project-Id", p));
        HttpResponse<InputStream> resp = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = resp.body()) {
            // One byte more than the cap is read, so an oversized body can be told apart from one
            // of exactly the cap without reading the whole stream.
            byte[] body = in.readNBytes(MAX_BODY_BYTES + 1);
            if (body.length > MAX_BODY_BYTES) {
                throw new IOException("answer larger than " + MAX_BODY_BYTES + " bytes");
            }
            return new Response(resp.statusCode(), new String(body, StandardCharsets.UTF_8));
        }
    }

    private static void param(StringBuilder q, String name, String value) {
        // The "&" goes only between parameters, so the first one needs no separator.
        if (q.length() > 0) {
            q.append('&');
        }
        q.append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }
}
