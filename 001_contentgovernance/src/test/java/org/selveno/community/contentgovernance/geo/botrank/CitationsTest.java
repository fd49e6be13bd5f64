/*
 * Exercises the citation servlet at URL against a started Host. It covers saving settings and
 * their refusals, the daily trigger, an on-demand sync, reading citations by page and by site,
 * mapping cited URLs to pages, refusing a second sync, and how reactivation restores store
 * protection and triggers. The ordered tests share the acme site's state: the first ends with the
 * schedule off, the second turns it back on, and the fifth relies on that to reinstall a trigger.
 * The unordered tests check CitedUrls, PageResolver and SyncStep directly.
 */
package org.selveno.community.contentgovernance.geo.botrank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.quartz.Trigger;
import org.selveno.host.Host;
import org.selveno.services.content.JCRTemplate;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CitationsTest {

    private static final String URL = "/modules/content-governance/geo/citations";
    private static final String ADMIN = "siteadmin:siteadmin1234";
    private static final String ABOUT = "/sites/acme/home/about";
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * Every POST targets the site root in English; put adds path and language to the caller's own
     * JSONObject.
     */
    private static HttpResponse<String> post(String credentials, JSONObject body) throws Exception {
        return host.send(URL, credentials, body.put("path", "/sites/acme").put("language", "en").toString());
    }

    /**
     * The connection "local" and project "acme-project" are the ones the host offers, as the first
     * test confirms; time must use two-digit hours, since "6:30" is refused.
     */
    private static JSONObject settings(boolean enabled) {
        return new JSONObject().put("action", "save").put("connection", "local").put("project", "acme-project")
                .put("hosts", new JSONArray().put("www.acme.example.com")).put("time", "06:30").put("enabled", enabled);
    }

    /**
     * An empty array means no daily trigger is installed for the site's job.
     */
    private static Trigger[] triggers() throws Exception {
        String job = CitationScheduler.jobName("/sites/acme");
        return host.scheduler().getTriggersOfJob(job, CitationScheduler.GROUP);
    }

    /**
     * syncNow only starts the sync (202), so this polls status for up to 100 × 100 ms = 10 s until
     * it is no longer running and syncedAt is set; the last status is returned even if time runs
     * out, so the caller's assertion reports it.
     */
    private static JSONObject syncAndWait() throws Exception {
        assertEquals(202, post(ADMIN, new JSONObject().put("action", "syncNow")).statusCode());
        JSONObject status = null;
        for (int i = 0; i < 100; i++) {
            status = new JSONObject(post(ADMIN, new JSONObject().put("action", "status")).body());
            if (!status.optString("status").equals("running") && !status.isNull("syncedAt")) {
                break;
            }
            Thread.sleep(100);
        }
        return status;
    }

    @Test
    @Order(1)
    void settingsActionsAndTheirRefusals() throws Exception {
        JSONObject status = new JSONObject(post(ADMIN, new JSONObject().put("action", "status")).body());
        assertEquals("local", status.getJSONArray("connections").getJSONObject(0).getString("id"));
        JSONObject projects = new JSONObject(post(ADMIN, new JSONObject().put("action", "projects").put("connection", "local")).body());
        assertEquals("acme-project", projects.getJSONArray("projects").getJSONObject(0).getString("id"));
        // A time without two-digit hours is answered 400 with the error in the shared {"error": …}
        // form.
        HttpResponse<String> badTime = post(ADMIN, settings(true).put("time", "6:30"));
        assertEquals(400, badTime.statusCode());
        assertEquals("{\"error\":\"invalid time\"}", badTime.body());
        // An unknown connection is a bad request when saving but not found when listing projects.
        assertEquals(400, post(ADMIN, settings(true).put("connection", "nope")).statusCode());
        assertEquals(404, post(ADMIN, new JSONObject().put("action", "projects").put("connection", "nope")).statusCode());
        // POST actions need site administration, so an editor is refused even status.
        HttpResponse<String> editor = post("editor:editor1234", new JSONObject().put("action", "status"));
        assertEquals(403, editor.statusCode());
        assertEquals("{\"error\":\"site administration required\"}", editor.body());

        // Saving with enabled true installs exactly one trigger, and saving with false removes it.
        assertEquals(200, post(ADMIN, settings(true)).statusCode());
        assertEquals(1, triggers().length);
        assertEquals(200, post(ADMIN, settings(false)).statusCode());
        assertEquals(0, triggers().length);
    }

    @Test
    @Order(2)
    void onDemandSyncStoresCitationsThePagesThenShow() throws Exception {
        // The first test left the schedule off, and a sync on demand runs anyway.
        JSONObject status = syncAndWait();
        assertEquals("done", status.getString("status"), status::toString);
        assertTrue(status.getInt("citedPages") >= 2, status::toString);
        // While the daily schedule is off, reads say so; with it on, they show the stored citations.
        assertFalse(new JSONObject(host.send(URL + "?path=" + ABOUT + "&language=en", ADMIN, null).body()).getBoolean("configured"));
        assertEquals(200, post(ADMIN, settings(true)).statusCode());
        // A plain GET needs no site administration, so the editor can read the citations.
        JSONObject page = new JSONObject(host.send(URL + "?path=" + ABOUT + "&language=en", "editor:editor1234", null).body());
        assertTrue(page.getBoolean("published"));
        assertTrue(page.getJSONObject("page").getInt("citations") > 0, page::toString);
        // "published" means the page was found through the published URL of the page.
        assertEquals("published", page.getJSONObject("page").getString("via"));
        JSONObject site = new JSONObject(host.send(URL + "?scope=site&path=/sites/acme&language=en", "editor:editor1234", null).body());
        assertEquals("[\"acme.example.com\"]", site.getJSONArray("hosts").toString());
        assertEquals("acme.example.com", site.getJSONObject("site").getJSONArray("domains").getJSONObject(0).getString("domain"));
        assertTrue(site.getJSONObject("site").getJSONArray("topPages").getJSONObject(0).has("title"), site::toString);
    }

    @Test
    @Order(3)
    void citedUrlsCanBeMappedToPages() throws Exception {
        // The URL names no existing page; mapping ties it to the contact page in English under its
        // normalised key.
        String old = "https://www.acme.example.com/en/sites/acme/home/old-page.html";
        JSONObject mapped = new JSONObject(post(ADMIN, new JSONObject().put("action", "map").put("url", old)
                .put("target", "/sites/acme/home/contact")).body());
        assertEquals("/sites/acme/home/contact@en", mapped.getJSONObject("mappings").getString(CitedUrls.key(old)));
        // A URL outside the site's hosts cannot be mapped.
        assertEquals(400, post(ADMIN, new JSONObject().put("action", "map").put("url", "https://rockets.example.org/x")
                .put("target", "/sites/acme/home/contact")).statusCode());
        JSONObject unmapped = new JSONObject(post(ADMIN, new JSONObject().put("action", "unmap").put("url", old)).body());
        assertFalse(unmapped.getJSONObject("mappings").has(CitedUrls.key(old)));
    }

    @Test
    @Order(4)
    void secondSyncWhileRunningIsRefused() throws Exception {
        // Fakes a sync in progress by writing the running status and its start time directly.
        JCRTemplate.getInstance().doExecuteWithSystemSession(s -> {
            s.getNode("/sites/acme/geo-readiness/botrank").setProperty("brStatus", "running");
            s.getNode("/sites/acme/geo-readiness/botrank").setProperty("brStartedAt", java.util.Calendar.getInstance());
            s.save();
            return null;
        });
        assertEquals(409, post(ADMIN, new JSONObject().put("action", "syncNow")).statusCode());
    }

    @Test
    @Order(5)
    void activationProtectsTheStoresAndReinstallsDailyTriggers() throws Exception {
        // Removes the trigger; restarting CitationLifecycle must put it back, since the schedule
        // was left enabled, and leave the store with ACL inheritance broken.
        host.scheduler().unscheduleJob(CitationScheduler.jobName("/sites/acme"), CitationScheduler.GROUP);
        host.restart("org.selveno.community.contentgovernance.geo.botrank.CitationLifecycle");
        assertEquals(1, triggers().length);
        assertEquals(Boolean.TRUE, JCRTemplate.getInstance().doExecuteWithSystemSession(s ->
                s.getNode("/sites/acme/geo-readiness").getAclInheritanceBreak()));
    }

    @Test
    void urlKeysAndPageResolution() {
        assertEquals("https://acme.example.com/a?id=2", CitedUrls.key("HTTPS://WWW.Acme.example.com/a/?utm_source=x&id=2"));
        assertEquals("/a", CitedUrls.pathKey("https://acme.example.com/a/?utm_medium=y"));
        // A scheme other than http or https has no key.
        assertNull(CitedUrls.key("ftp://acme.example.com/a"));
        assertTrue(CitedUrls.onHosts(CitedUrls.host("https://www.acme.example.com/x"), List.of("acme.example.com")));

        // Holds one published URL, one page path with its language and one manual mapping, all
        // within /sites/acme.
        PageResolver resolver = PageResolver.of("/sites/acme",
                Map.of("/en/sites/acme/home.html", new PageResolver.Target("/sites/acme/home", "en", "published")),
                Map.of("/sites/acme/home/about", "fr"),
                new JSONObject().put("https://acme.example.com/promo", "/sites/acme/home/contact@en"));
        // www and the trailing slash are ignored when the published map is searched.
        assertEquals("/sites/acme/home@en", resolver.resolve("https://www.acme.example.com/en/sites/acme/home.html/").key());
        // The utm parameter is dropped before the mapping is looked up.
        assertEquals("mapping", resolver.resolve("https://acme.example.com/promo?utm_source=a").via);
        PageResolver.Target path = resolver.resolve("https://acme.example.com/cms/render/live/sites/acme/home/about.html");
        assertEquals("/sites/acme/home/about@fr", path.key());
        // A page path outside /sites/acme resolves to nothing.
        assertNull(resolver.resolve("https://acme.example.com/sites/other/home.html"));
        // A non-utm parameter stays in the key, so the published URL no longer matches.
        assertNull(resolver.resolve("https://acme.example.com/en/sites/acme/home.html?page=2"));
    }

    @Test
    void syncSteps() {
        // Only both arguments true give RUN; false then true gives UNSCHEDULE, and true then false
        // gives SKIP.
        assertEquals(SyncStep.UNSCHEDULE, SyncStep.of(false, true));
        assertEquals(SyncStep.SKIP, SyncStep.of(true, false));
        assertEquals(SyncStep.RUN, SyncStep.of(true, true));
    }
}
