/* Stand-in of the BotRank API for local runs (stubs/): the REST endpoints under /public/v1 on 127.0.0.1, over a small data set of AI answers. */
package org.selveno.host.botrank;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.selveno.host.botrank.BotRankData.Project;

/**
 * A local BotRank: GET only; {@code Authorization: Bearer <key>} on every call and {@code Project-Id} on every call
 * but {@code /projects}; JSON objects out, errors as RFC 7807 problems. Answers are computed from {@link BotRankData}.
 */
public final class BotRankStandIn {

    public static final String BASE_PATH = "/public/v1";
    public static final String API_KEY = "local-botrank-key";
    private static final String PROBLEMS = "https://botrank.invalid/problems/";

    /** An RFC 7807 problem; the slug ends its type. */
    static final class Problem extends RuntimeException {
        final int status;
        final String slug;

        Problem(int status, String slug, String title) {
            super(title, null, false, false);
            this.status = status;
            this.slug = slug;
        }
    }

    private final HttpServer server;
    private final ExecutorService threads = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "botrank-stand-in");
        t.setDaemon(true);
        return t;
    });
    // Paris days, as the content-governance sync counts its thirty days.
    private final List<Project> projects = BotRankData.build(LocalDate.now(ZoneId.of("Europe/Paris")));

    private BotRankStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    /** Serves on 127.0.0.1:{@code port}; 0 picks a free port. */
    public static BotRankStandIn start(int port) {
        try {
            return new BotRankStandIn(port);
        } catch (IOException e) {
            throw new UncheckedIOException("the BotRank stand-in could not listen on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject body;
        int status = 200;
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                throw new Problem(405, "method-not-allowed", "Only GET is served");
            }
            authorize(ex.getRequestHeaders().getFirst("Authorization"));
            String path = ex.getRequestURI().getRawPath();
            if (!path.startsWith(BASE_PATH + "/")) {
                throw new Problem(404, "not-found", "No such route");
            }
            List<String> seg = new ArrayList<>();
            for (String s : path.substring(BASE_PATH.length() + 1).split("/")) {
                seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
            Map<String, List<String>> q = new HashMap<>();
            for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                q.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            body = route(seg, q, ex.getRequestHeaders().getFirst("Project-Id"));
        } catch (RuntimeException e) {
            Problem p = e instanceof Problem x ? x : e instanceof IllegalArgumentException
                    ? new Problem(400, "bad-request", "Malformed request") : new Problem(500, "internal-error", "Internal error");
            status = p.status;
            body = new JSONObject().put("type", PROBLEMS + p.slug).put("title", p.getMessage()).put("status", status);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "application/problem+json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void authorize(String header) {
        byte[] given = (header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "")
                .getBytes(StandardCharsets.UTF_8);
        String extra = System.getProperty("botrank.apiKey", "");
        if (given.length == 0 || !(MessageDigest.isEqual(given, API_KEY.getBytes(StandardCharsets.UTF_8))
                || !extra.isEmpty() && MessageDigest.isEqual(given, extra.getBytes(StandardCharsets.UTF_8)))) {
            throw new Problem(401, "unauthorized", "Missing or invalid API key");
        }
    }

    private JSONObject route(List<String> seg, Map<String, List<String>> q, String projectId) {
        String path = String.join("/", seg);
        if (path.equals("projects")) {
            JSONArray list = new JSONArray();
            projects.forEach(p -> list.put(new JSONObject().put("id", p.id()).put("name", p.name()).put("domain", p.domain())));
            return new JSONObject().put("projects", list);
        }
        if (projectId == null || projectId.isBlank()) {
            throw new Problem(400, "missing-project-id", "The Project-Id header is required");
        }
        Project p = find(projectId.trim(), "project-not-found");
        if (seg.size() == 2 && seg.get(0).equals("projects")) {
            return project(find(seg.get(1), "not-found"));
        }
        String route = !path.startsWith("ai-visibility/") ? "" : seg.size() == 4 && seg.get(1).equals("sites")
                ? "sites/" + seg.get(3) : path.substring("ai-visibility/".length());
        String domain = seg.size() == 4 ? BotRankData.fold(seg.get(2)) : "";
        return switch (route) {
            // The project's last day is the day of its newest answers (every day has some); every answer is held
            // from the start, so none is still being counted.
            case "data-freshness" -> new JSONObject().put("latestCountedAnswerAt", p.last().toString())
                    .put("refreshing", false);
            case "visibility-score" -> reads(p, q).visibility();
            case "visibility-score/history" -> reads(p, q).visibilityHistory();
            case "sites/pages" -> reads(p, q).sitePages(domain, q.getOrDefault("host", List.of()).stream()
                    .map(BotRankData::fold).collect(Collectors.toSet()), number(q, "limit", 100, 1), offset(first(q, "cursor")));
            case "sites/citation-total" -> reads(p, q).siteTotal(domain);
            case "sites/ranking" -> reads(p, q).ranking(domain, number(q, "neighbourCount", 3, 0));
            case "sites/citation-share-history" -> reads(p, q).shareHistory(domain);
            case "pages/citation-total", "pages/citation-history", "pages/prompts", "pages/tags", "pages/co-cited" -> {
                String url = first(q, "url");
                if (url == null || url.isBlank()) {
                    throw new Problem(400, "missing-url", "The url parameter is required");
                }
                yield reads(p, q).page(route.substring("pages/".length()), url, number(q, "limit", -1, 1));
            }
            default -> throw new Problem(404, "not-found", "No such route");
        };
    }

    private Project find(String id, String slug) {
        return projects.stream().filter(p -> p.id().equals(id)).findFirst()
                .orElseThrow(() -> new Problem(404, slug, "No project " + id));
    }

    private static JSONObject project(Project p) {
        JSONArray surfaces = new JSONArray();
        for (String s : p.surfaces()) {
            surfaces.put(new JSONObject().put("aiSurface", s).put("refreshInterval", s.equals("gemini") ? "P7D" : "P1D"));
        }
        return new JSONObject().put("id", p.id()).put("name", p.name()).put("domain", p.domain())
                .put("markets", new JSONArray(BotRankData.MARKETS)).put("trackedSince", p.first().toString())
                .put("aiSurfaces", surfaces);
    }

    /** The reads over {@code period=all_time}, or {@code startDate} to {@code endDate} inclusive. */
    private static BotRankReads reads(Project p, Map<String, List<String>> q) {
        if ("all_time".equals(first(q, "period"))) {
            return new BotRankReads(p, p.first(), p.last(), true);
        }
        try {
            LocalDate start = LocalDate.parse(String.valueOf(first(q, "startDate")));
            LocalDate end = LocalDate.parse(String.valueOf(first(q, "endDate")));
            if (!end.isBefore(start)) {
                return new BotRankReads(p, start, end, false);
            }
        } catch (DateTimeException e) {
            // answered below
        }
        throw new Problem(400, "invalid-period", "Give period=all_time, or startDate <= endDate as YYYY-MM-DD");
    }

    static String cursor(int offset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("offset:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    private static int offset(String cursor) {
        try {
            String s = cursor == null ? "offset:0" : new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
            return Integer.parseUnsignedInt(s.substring(s.startsWith("offset:") ? 7 : s.length()));
        } catch (IllegalArgumentException e) {
            throw new Problem(400, "invalid-cursor", "The cursor is not one this server gave");
        }
    }

    /** A whole number from {@code min} to 100, or {@code absent}. */
    private static int number(Map<String, List<String>> q, String name, int absent, int min) {
        String v = first(q, name);
        if (v == null || v.matches("\\d{1,3}") && Integer.parseInt(v) >= min && Integer.parseInt(v) <= 100) {
            return v == null ? absent : Integer.parseInt(v);
        }
        throw new Problem(400, "invalid-parameter", name + " must be a whole number from " + min + " to 100");
    }

    private static String first(Map<String, List<String>> q, String name) {
        return q.containsKey(name) ? q.get(name).get(0) : null;
    }
}
