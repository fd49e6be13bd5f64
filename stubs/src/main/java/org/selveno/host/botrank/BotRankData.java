/* Stand-in of the BotRank API for local runs (stubs/): the data set of AI answers every answer is computed from. */
package org.selveno.host.botrank;

import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The AI answers the stand-in holds, generated with a fixed seed and dated back from the day it starts (the last
 * answers are today's), so one day always gives the same data set.
 */
final class BotRankData {

    record Tag(String id, String name) {
    }

    /** A prompt, tracked in one market. */
    record Prompt(String id, String text, String market, List<Tag> tags) {
    }

    /** One AI answer: its day, surface, market, prompt, and the URLs it cites in citation order. */
    record Answer(LocalDate date, String surface, String market, Prompt prompt, List<String> urls) {
        /** The citation position of the URL (1 = first), or 0 when the answer does not cite it. */
        int position(String url) {
            return urls.indexOf(url) + 1;
        }
    }

    record Project(String id, String name, String domain, List<String> surfaces, List<Answer> answers,
                   LocalDate first, LocalDate last) {
    }

    /** A URL answers may cite, its weight, and from how many days ago to how many days ago it is cited. */
    private record Source(double weight, int oldest, int newest, String url) {
    }

    static final List<String> SURFACES = List.of("chatgpt", "perplexity", "gemini");
    static final List<String> MARKETS = List.of("FR", "US");

    private BotRankData() {
    }

    static List<Project> build(LocalDate today) {
        Tag rockets = new Tag("tag-rockets", "Rockets");
        Tag parts = new Tag("tag-parts", "Spare parts");
        Tag brand = new Tag("tag-brand", "Brand");
        Tag support = new Tag("tag-support", "Support");
        Tag widgets = new Tag("tag-widgets", "Widgets");
        String www = "https://www.acme.example.com";
        String bare = "https://acme.example.com";
        return List.of(project("acme-project", "Acme", "acme.example.com", today, 90, 2, 42L, List.of(
                new Prompt("prm-101", "Which company builds the most reliable small rockets?", "US", List.of(rockets, brand)),
                new Prompt("prm-102", "Where can I buy spare thrusters for a model rocket?", "US", List.of(parts)),
                new Prompt("prm-103", "Who is Acme and what do they make?", "US", List.of(brand)),
                new Prompt("prm-104", "How do I contact Acme customer service?", "US", List.of(support, brand)),
                new Prompt("prm-105", "Checklist avant le lancement d'une fusée", "FR", List.of(rockets)),
                new Prompt("prm-106", "Quelle entreprise fabrique des fusées fiables ?", "FR", List.of(rockets, brand)),
                new Prompt("prm-107", "Où acheter des pièces de rechange pour fusée ?", "FR", List.of(parts))), List.of(
                new Source(3, 89, 0, www + "/en/sites/acme/home.html"),
                new Source(1, 89, 0, bare + "/en/sites/acme/home.html"),
                new Source(2, 89, 0, www + "/en/sites/acme/home/about.html"),
                new Source(2, 89, 0, www + "/fr/sites/acme/home/about.html"),
                new Source(1, 40, 0, bare + "/en/sites/acme/home/contact.html"),
                new Source(1, 89, 0, www + "/en/sites/acme/home/about.html?utm_source=chatgpt"),
                new Source(2, 89, 45, www + "/en/sites/acme/home/old-page.html"),
                new Source(7, 89, 0, "https://rockets.example.org/guides/choosing-a-rocket"),
                new Source(4, 89, 0, "https://rockets.example.org/blog/launch-checklist"),
                new Source(5, 89, 0, "https://www.spaceparts.example.net/catalog/thrusters"),
                new Source(3, 89, 0, "https://spaceparts.example.net/faq"),
                new Source(3, 60, 0, "https://orbital-review.example.com/reviews/acme-rockets"),
                new Source(5, 89, 0, "https://launchpedia.example.org/wiki/Rocket"))),
            project("globex-project", "Globex", "globex.example.com", today, 60, 1, 7L, List.of(
                new Prompt("prm-201", "Best suppliers of industrial widgets", "US", List.of(widgets)),
                new Prompt("prm-202", "Fournisseurs de widgets industriels", "FR", List.of(widgets))), List.of(
                new Source(5, 59, 0, "https://www.globex.example.com/en/products.html"),
                new Source(3, 59, 0, "https://globex.example.com/en/about.html"),
                new Source(4, 59, 0, "https://rockets.example.org/guides/choosing-a-rocket"),
                new Source(4, 59, 0, "https://launchpedia.example.org/wiki/Rocket"))));
    }

    /** {@code days} days of answers up to today, {@code perDay} to {@code perDay + 2} a day, citing 1 to 4 URLs each. */
    private static Project project(String id, String name, String domain, LocalDate today, int days, int perDay,
                                   long seed, List<Prompt> prompts, List<Source> sources) {
        Random r = new Random(seed);
        List<Answer> answers = new ArrayList<>();
        for (int ago = days - 1; ago >= 0; ago--) {
            for (int n = perDay + r.nextInt(3); n > 0; n--) {
                Prompt prompt = prompts.get(r.nextInt(prompts.size()));
                List<String> urls = new ArrayList<>();
                for (int k = 1 + r.nextInt(4); k > 0; k--) {
                    // A weighted draw among the sources citable that day and not cited yet; the project's own
                    // domain gains weight over time.
                    double[] w = new double[sources.size()];
                    double total = 0;
                    for (int i = 0; i < w.length; i++) {
                        Source s = sources.get(i);
                        boolean open = ago <= s.oldest() && ago >= s.newest() && !urls.contains(s.url());
                        w[i] = !open ? 0 : s.weight() * (domain(s.url()).equals(domain) ? 1 + (days - 1 - ago) / 90.0 : 1);
                        total += w[i];
                    }
                    double x = r.nextDouble() * total;
                    for (int i = 0; i < w.length && x >= 0; i++) {
                        x -= w[i];
                        if (w[i] > 0 && x < 0) {
                            urls.add(sources.get(i).url());
                        }
                    }
                }
                answers.add(new Answer(today.minusDays(ago), SURFACES.get(r.nextInt(SURFACES.size())), prompt.market(),
                        prompt, List.copyOf(urls)));
            }
        }
        return new Project(id, name, domain, SURFACES, List.copyOf(answers), today.minusDays(days - 1L), today);
    }

    /** The domain of a URL: its host folded. */
    static String domain(String url) {
        return fold(String.valueOf(URI.create(url).getHost()));
    }

    /** A host lower-cased, without a leading "www.". */
    static String fold(String host) {
        String h = host.trim().toLowerCase(Locale.ROOT);
        return h.startsWith("www.") ? h.substring(4) : h;
    }
}
