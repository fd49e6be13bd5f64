/* Stand-in of the BotRank API for local runs (stubs/): the site, page and visibility reads, computed from the answers. */
package org.selveno.host.botrank;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.selveno.host.botrank.BotRankData.Answer;
import org.selveno.host.botrank.BotRankData.Project;
import org.selveno.host.botrank.BotRankData.Tag;
import org.selveno.host.botrank.BotRankStandIn.Problem;

/**
 * The reads of one project over one period of days. A variation compares the period with the equally long period
 * just before it; it is null for all time, and when that earlier period ends before the first answer.
 */
final class BotRankReads {

    private final Project p;
    private final LocalDate start;
    private final LocalDate end;
    private final List<Answer> cur;
    private final List<Answer> prev;

    BotRankReads(Project p, LocalDate start, LocalDate end, boolean allTime) {
        this.p = p;
        this.start = start;
        this.end = end;
        this.cur = in(start, end);
        LocalDate before = start.minusDays(ChronoUnit.DAYS.between(start, end) + 1);
        this.prev = allTime || start.minusDays(1).isBefore(p.first()) ? null : in(before, start.minusDays(1));
    }

    private List<Answer> in(LocalDate from, LocalDate to) {
        return p.answers().stream().filter(a -> !a.date().isBefore(from) && !a.date().isAfter(to)).toList();
    }

    // ---- sites ----

    JSONObject sitePages(String domain, Set<String> hosts, int limit, int offset) {
        Map<String, List<Answer>> by = group(cur, a -> a.urls().stream().filter(u -> BotRankData.domain(u).equals(domain)
                && (hosts.isEmpty() || hosts.contains(BotRankData.domain(u)))).toList());
        Map<String, Double> position = new LinkedHashMap<>();
        by.forEach((u, l) -> position.put(u, round(l.stream().mapToInt(a -> a.position(u)).average().orElse(0), 2)));
        List<String> urls = new ArrayList<>(by.keySet());
        urls.sort(Comparator.comparingInt((String u) -> -by.get(u).size()).thenComparing(position::get).thenComparing(u -> u));
        JSONArray pages = new JSONArray();
        for (int i = offset; i < urls.size() && i < offset + limit; i++) {
            String url = urls.get(i);
            pages.put(new JSONObject().put("url", url).put("rank", i + 1).put("citationCount", by.get(url).size())
                    .put("citationCountVariation", variation(l -> cites(l, url), 0)).put("averagePosition", position.get(url)));
        }
        return new JSONObject().put("domain", domain).put("totalCount", urls.size()).put("pages", pages)
                .put("nextCursor", offset + limit < urls.size() ? BotRankStandIn.cursor(offset + limit) : JSONObject.NULL);
    }

    JSONObject siteTotal(String domain) {
        cited(domain);
        return new JSONObject().put("domain", domain)
                .put("citationCount", domainCites(cur, domain))
                .put("citationCountVariation", variation(l -> domainCites(l, domain), 0))
                .put("shareOfCitations", share(cur, domain))
                .put("shareOfCitationsVariation", variation(l -> share(l, domain), 4))
                .put("citedPageCount", citedPages(cur, domain))
                .put("citedPageCountVariation", variation(l -> citedPages(l, domain), 0));
    }

    JSONObject ranking(String domain, int neighbours) {
        cited(domain);
        List<String> now = ranked(cur);
        List<String> before = prev == null ? List.of() : ranked(prev);
        int at = now.indexOf(domain);
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, at - neighbours); i < now.size() && i <= at + neighbours; i++) {
            String d = now.get(i);
            int was = before.indexOf(d);
            out.put(new JSONObject().put("domain", d).put("isRequestedSite", i == at).put("rank", i + 1)
                    .put("rankVariation", was < 0 ? JSONObject.NULL : (Object) (was - i))
                    .put("shareOfCitations", share(cur, d))
                    .put("shareOfCitationsVariation", variation(l -> share(l, d), 4)));
        }
        return new JSONObject().put("domain", domain).put("domainCount", now.size()).put("ranking", out);
    }

    JSONObject shareHistory(String domain) {
        return new JSONObject().put("domain", domain).put("days", days(l -> new JSONObject()
                .put("shareOfCitations", share(l, domain)).put("citationCount", domainCites(l, domain))));
    }

    // ---- visibility: the share of answers citing the project's own domain, in percent ----

    JSONObject visibility() {
        JSONArray surfaces = new JSONArray();
        p.surfaces().forEach(s -> surfaces.put(score(a -> a.surface().equals(s)).put("aiSurface", s)));
        JSONArray markets = new JSONArray();
        BotRankData.MARKETS.forEach(m -> markets.put(score(a -> a.market().equals(m)).put("market", m)));
        return score(a -> true).put("domain", p.domain()).put("aiSurfaces", surfaces).put("markets", markets);
    }

    JSONObject visibilityHistory() {
        return new JSONObject().put("domain", p.domain()).put("days", days(l -> new JSONObject()
                .put("visibilityScore", visibility(l)).put("analysedAnswerCount", l.size())));
    }

    private JSONObject score(Predicate<Answer> keep) {
        List<Answer> now = cur.stream().filter(keep).toList();
        return new JSONObject().put("visibilityScore", visibility(now)).put("analysedAnswerCount", now.size())
                .put("visibilityScoreVariation", variation(l -> visibility(l.stream().filter(keep).toList()), 1));
    }

    private double visibility(List<Answer> l) {
        return l.isEmpty() ? 0 : round(100.0 * count(l, a -> domainCites(List.of(a), p.domain()) > 0) / l.size(), 1);
    }

    // ---- pages ----

    JSONObject page(String route, String url, int limit) {
        if (p.answers().stream().noneMatch(a -> a.position(url) > 0)) {
            throw new Problem(404, "not-found", "No answer cites this page");
        }
        List<Answer> citing = cur.stream().filter(a -> a.position(url) > 0).toList();
        JSONObject out = new JSONObject().put("url", url);
        return switch (route) {
            case "citation-total" -> out.put("citationCount", citing.size())
                    .put("citationCountVariation", variation(l -> cites(l, url), 0)).put("aiSurfaces", surfaces(citing));
            case "citation-history" -> out.put("days", days(l -> new JSONObject().put("citationCount", cites(l, url))));
            case "prompts" -> out.put("prompts", top(group(citing, a -> List.of(a.prompt().id())), "id", "citationCount",
                    limit < 0 ? 20 : limit, (id, l) -> new JSONObject().put("citationCount", l.size())
                    .put("text", l.get(0).prompt().text()).put("market", l.get(0).market())
                    .put("citationCountVariation", variation(x -> count(x, a -> a.position(url) > 0
                            && a.prompt().id().equals(id)), 0))
                    .put("aiSurfaces", surfaces(l)).put("lastCitationDay", l.get(l.size() - 1).date().toString())));
            case "tags" -> out.put("tags", top(group(citing, a -> a.prompt().tags().stream().map(Tag::id).toList()), "id",
                    "citationCount", limit < 0 ? 10 : limit, (id, l) -> new JSONObject().put("citationCount", l.size())
                    .put("name", l.get(0).prompt().tags().stream().filter(t -> t.id().equals(id)).findFirst().get().name())
                    .put("promptCount", l.stream().map(a -> a.prompt().id()).distinct().count())
                    .put("citationCountVariation", variation(x -> count(x, a -> a.position(url) > 0
                            && a.prompt().tags().stream().anyMatch(t -> t.id().equals(id))), 0))));
            default -> out.put("coCitedPages", top(group(citing, a -> a.urls().stream().filter(u -> !u.equals(url)).toList()),
                    "url", "sharedAnswerCount", limit < 0 ? 10 : limit, (other, l) -> new JSONObject()
                    .put("sharedAnswerCount", l.size()).put("citationCount", cites(cur, other))
                    .put("citationCountVariation", variation(x -> cites(x, other), 0))
                    .put("averageRank", round(l.stream().mapToInt(a -> a.position(other)).average().orElse(0), 2))
                    .put("requestedPageAverageRank", round(l.stream().mapToInt(a -> a.position(url)).average().orElse(0), 2))
                    .put("outrankingAnswerCount", count(l, a -> a.position(other) < a.position(url)))));
        };
    }

    /** The answers under each key they give, in order of first appearance. */
    private static Map<String, List<Answer>> group(List<Answer> l, Function<Answer, List<String>> keys) {
        Map<String, List<Answer>> out = new LinkedHashMap<>();
        l.forEach(a -> keys.apply(a).forEach(k -> out.computeIfAbsent(k, x -> new ArrayList<>()).add(a)));
        return out;
    }

    /** One object per group, its key under {@code idKey}, the highest {@code by} first; at most {@code limit}. */
    private static JSONArray top(Map<String, List<Answer>> groups, String idKey, String by, int limit,
                                 BiFunction<String, List<Answer>, JSONObject> object) {
        List<JSONObject> out = new ArrayList<>();
        groups.forEach((id, l) -> out.add(object.apply(id, l).put(idKey, id)));
        out.sort(Comparator.comparingInt((JSONObject o) -> -o.getInt(by)).thenComparing(o -> o.getString(idKey)));
        return new JSONArray(out.subList(0, Math.min(limit, out.size())));
    }

    private static JSONArray surfaces(List<Answer> l) {
        return top(group(l, a -> List.of(a.surface())), "aiSurface", "citationCount", Integer.MAX_VALUE,
                (s, x) -> new JSONObject().put("citationCount", x.size()));
    }

    // ---- counting ----

    private void cited(String domain) {
        if (domainCites(cur, domain) == 0) {
            throw new Problem(404, "site-not-cited", "The site is not cited in this period");
        }
    }

    /** One object per day of the period that has data (its answers given to {@code day}), with its date. */
    private JSONArray days(Function<List<Answer>, JSONObject> day) {
        Map<LocalDate, List<Answer>> by = new TreeMap<>();
        for (LocalDate d = start.isBefore(p.first()) ? p.first() : start; !d.isAfter(end) && !d.isAfter(p.last());
             d = d.plusDays(1)) {
            by.put(d, new ArrayList<>());
        }
        cur.forEach(a -> by.get(a.date()).add(a));
        JSONArray out = new JSONArray();
        by.forEach((d, l) -> out.put(day.apply(l).put("date", d.toString())));
        return out;
    }

    private static int count(List<Answer> l, Predicate<Answer> f) {
        return (int) l.stream().filter(f).count();
    }

    private static int cites(List<Answer> l, String url) {
        return count(l, a -> a.position(url) > 0);
    }

    private static int domainCites(List<Answer> l, String domain) {
        return (int) l.stream().flatMap(a -> a.urls().stream()).filter(u -> BotRankData.domain(u).equals(domain)).count();
    }

    private static int citedPages(List<Answer> l, String domain) {
        return (int) l.stream().flatMap(a -> a.urls().stream()).filter(u -> BotRankData.domain(u).equals(domain)).distinct().count();
    }

    /** The domain's share of all citations, from 0 to 1. */
    private static double share(List<Answer> l, String domain) {
        int all = l.stream().mapToInt(a -> a.urls().size()).sum();
        return all == 0 ? 0 : round((double) domainCites(l, domain) / all, 4);
    }

    /** The cited domains, the most cited first, ties by name. */
    private static List<String> ranked(List<Answer> l) {
        return l.stream().flatMap(a -> a.urls().stream()).map(BotRankData::domain).distinct()
                .sorted(Comparator.comparingInt((String d) -> -domainCites(l, d)).thenComparing(d -> d)).toList();
    }

    /** Now minus before, rounded to {@code decimals} (whole when 0), or null without a period before. */
    private Object variation(ToDoubleFunction<List<Answer>> f, int decimals) {
        double v = prev == null ? 0 : f.applyAsDouble(cur) - f.applyAsDouble(prev);
        return prev == null ? JSONObject.NULL : decimals == 0 ? (Object) (int) Math.round(v) : (Object) round(v, decimals);
    }

    private static double round(double v, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(v * f) / f;
    }
}
