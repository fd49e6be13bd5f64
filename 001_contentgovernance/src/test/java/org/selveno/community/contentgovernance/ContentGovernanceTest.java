/*
 * Drives the module end to end against one started Host, mostly through GraphQL as a site
 * administrator and as an editor: site settings, stored audits, glossary seeding when the module
 * is added to the site, compliance scans, takeover of the glossary node types and the glossary
 * language choice list. All tests share the host and the acme site, so their order matters. The
 * glossary seeded by the third test is the one the fourth test scans. Tests that switch sections
 * off save disabled:[] again before they end, so the tests after them see every section enabled.
 */
package org.selveno.community.contentgovernance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.selveno.host.Host;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.springframework.core.io.UrlResource;

/**
 * The Order annotations are needed because repository state made by one test is read by the next.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContentGovernanceTest {

    /**
     * Credentials are "user:password" strings handed to the host; null stands for an anonymous
     * caller.
     */
    private static final String ADMIN = "siteadmin:siteadmin1234";
    private static final String EDITOR = "editor:editor1234";
    private static final String ABOUT = "/sites/acme/home/about";
    /**
     * Started once before all tests and stopped after them, so every test sees the changes of the
     * ones before.
     */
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
     * Fails the test with the whole response as its message when any GraphQL error is present,
     * then returns data.<root>; the supplier builds that message only on failure.
     */
    private static JSONObject data(String credentials, String query, JSONObject variables, String root) throws Exception {
        JSONObject result = host.graphql(credentials, query, variables);
        assertTrue(!result.has("errors"), result::toString);
        return result.getJSONObject("data").getJSONObject(root);
    }

    /**
     * Returns the message of the first error only; a response without errors makes getJSONArray
     * throw, which also fails the test.
     */
    private static String error(String credentials, String query, JSONObject variables) throws Exception {
        return host.graphql(credentials, query, variables).getJSONArray("errors").getJSONObject(0).getString("message");
    }

    /** Sets the site's installed modules, as the platform does when a module is added to a site. */
    private static void installedModules(String... ids) throws Exception {
        // Writes the property with a system session, as the platform would, and saves it so that
        // listeners for module changes see the new list.
        JCRTemplate.getInstance().doExecuteWithSystemSession(s -> {
            s.getNode("/sites/acme").setProperty("j:installedModules", ids);
            s.save();
            return null;
        });
    }

    private static long glossaries() throws Exception {
        // Counts every ccs:glossary node visible to the system session with a JCR-SQL2 query.
        return JCRTemplate.getInstance().doExecuteWithSystemSession(s -> s.getWorkspace().getQueryManager()
                .createQuery("SELECT * FROM [ccs:glossary]", javax.jcr.query.Query.JCR_SQL2).execute().getNodes().getSize());
    }

    @Test
    @Order(1)
    void siteSettingsAreReadAndSaved() throws Exception {
        String read = "{ contentGovernance { siteSettings(siteKey:\"acme\") { moduleEnabled canEdit disabled "
                + "sections { id enabled tabs { id enabled } } ai { configured provider model } } } }";
        JSONObject settings = data(ADMIN, read, null, "contentGovernance").getJSONObject("siteSettings");
        assertTrue(settings.getBoolean("canEdit"));
        assertEquals("{\"configured\":true,\"provider\":\"openai\",\"model\":\"gpt-4o-mini\"}", settings.getJSONObject("ai").toString());
        // "nope" is not a known id and is dropped, so only "audit.seo" is stored, and that id
        // turns off the seo tab inside its section.
        JSONObject saved = data(ADMIN, "mutation { contentGovernance { saveSiteSettings(siteKey:\"acme\", "
                + "disabled:[\"audit.seo\", \"nope\"]) { disabled sections { id tabs { id enabled } } } } }", null, "contentGovernance")
                .getJSONObject("saveSiteSettings");
        assertEquals("[\"audit.seo\"]", saved.getJSONArray("disabled").toString());
        assertTrue(saved.toString().contains("{\"id\":\"seo\",\"enabled\":false}"));
        // Restores the default of nothing disabled before the refusals are checked and the later
        // tests run.
        data(ADMIN, "mutation { contentGovernance { saveSiteSettings(siteKey:\"acme\", disabled:[]) { disabled } } }", null, "contentGovernance");
        assertEquals("Permission denied", error(EDITOR, "mutation { contentGovernance { saveSiteSettings(siteKey:\"acme\", "
                + "disabled:[]) { disabled } } }", null));
        // A site key that cannot be used gets the same "Permission denied" as a caller without
        // rights.
        assertEquals("Permission denied", error(ADMIN, "{ contentGovernance { siteSettings(siteKey:\"my site\") { siteKey } } }", null));
        // An anonymous caller is refused even a read.
        assertEquals("Permission denied", error(null, "{ contentGovernance { siteSettings(siteKey:\"acme\") { siteKey } } }", null));
    }

    @Test
    @Order(2)
    void auditsAreStoredNewestFirstAndCapped() throws Exception {
        String save = "mutation($r:String!) { contentGovernance { saveAudit(path:\"" + ABOUT + "\", language:\"en\", results:$r) "
                + "{ summary { total seriousAccessibility } } } }";
        // Run i holds one serious accessibility violation and i SEO recommendations (new int[i] is
        // i zeros), so the totals run 1, 2, … 11.
        for (int i = 0; i < 11; i++) {
            JSONObject results = new JSONObject().put("a11y", new JSONObject().put("violations", new JSONArray()
                    .put(new JSONObject().put("impact", "serious")))).put("seo", new JSONObject().put("recommendations", new JSONArray(new int[i])));
            JSONObject summary = data(EDITOR, save, new JSONObject().put("r", results.toString()), "contentGovernance")
                    .getJSONObject("saveAudit").getJSONObject("summary");
            assertEquals(1 + i, summary.getInt("total"));
        }
        JSONArray runs = data(EDITOR, "{ contentGovernance { pageAudits(path:\"" + ABOUT + "\", language:\"en\") { summary { total } "
                + "results } } }", null, "contentGovernance").getJSONArray("pageAudits");
        // Only ten runs are kept, so the first run, with a total of 1, is gone.
        assertEquals(10, runs.length());
        // Newest first: index 0 is the eleventh save, total 11.
        assertEquals(11, runs.getJSONObject(0).getJSONObject("summary").getInt("total"));
        // Only the newest run carries its full results; older runs answer results as null.
        assertTrue(runs.getJSONObject(1).isNull("results"));
        JSONObject site = data(EDITOR, "{ contentGovernance { siteAudits(siteKey:\"acme\", language:\"en\") { pageCount "
                + "pages { path title previousTotal lastAudit { summary { total } } } } } }", null, "contentGovernance")
                .getJSONObject("siteAudits");
        assertEquals(3, site.getInt("pageCount"));
        // previousTotal is the total of the second-newest run: 10.
        assertEquals("{\"path\":\"" + ABOUT + "\",\"title\":\"About us\",\"previousTotal\":10,\"lastAudit\":{\"summary\":{\"total\":11}}}",
                site.getJSONArray("pages").getJSONObject(0).toString());
        // An object with neither an a11y nor an seo entry is rejected.
        assertEquals("The results hold no tab", error(EDITOR, save, new JSONObject().put("r", "{}")));
        // A malformed language tag is refused here as "Permission denied", whereas the scan
        // answers "Invalid language".
        assertEquals("Permission denied", error(EDITOR, "mutation { contentGovernance { saveAudit(path:\"" + ABOUT
                + "\", language:\"french\", results:\"{}\") { auditedAt } } }", null));
    }

    @Test
    @Order(3)
    void addingTheModuleSeedsOneExampleGlossary() throws Exception {
        assertEquals(0, glossaries());
        // Reads the site's current installed modules so that only content-governance is removed
        // and re-added.
        List<String> modules = new ArrayList<>(Arrays.asList(JCRTemplate.getInstance().doExecuteWithSystemSession(s ->
                s.getNode("/sites/acme").getResolveSite().getInstalledModules().toArray(new String[0]))));
        // Removing the module and then adding it back reproduces the change the platform makes
        // when a module is added to a site.
        modules.remove("content-governance");
        installedModules(modules.toArray(new String[0]));
        modules.add("content-governance");
        installedModules(modules.toArray(new String[0]));
        // Seeding happens asynchronously, so this polls for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && glossaries() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, glossaries());
        assertEquals("click here", JCRTemplate.getInstance().doExecuteWithSystemSession(s ->
                s.getNode("/sites/acme/contents/compliance-glossaries/glossary-en/example-term").getProperty("term").getString()));
        // A second removal and addition must not seed another glossary.
        installedModules(modules.subList(0, modules.size() - 1).toArray(new String[0]));
        installedModules(modules.toArray(new String[0]));
        // There is nothing new to poll for, so a fixed wait gives any duplicate seeding time to
        // appear before the count is checked.
        Thread.sleep(500);
        assertEquals(1, glossaries());
    }

    /**
     * Scans the about page against the example glossary seeded by the test before this one.
     */
    @Test
    @Order(4)
    void scansFindTheGlossaryTerms() throws Exception {
        String page = "{ complianceScan { scanPage(path:\"" + ABOUT + "\", language:\"en\", uiLanguage:\"en\") { status "
                + "issues { nodePath propertyName term matchedText before reason } } } }";
        JSONObject report = data(EDITOR, page, null, "complianceScan").getJSONObject("scanPage");
        assertEquals("ISSUES", report.getString("status"));
        JSONObject issue = report.getJSONArray("issues").getJSONObject(0);
        assertEquals(ABOUT + "/main/intro", issue.getString("nodePath"));
        assertEquals("click here", issue.getString("matchedText"));
        // before holds the text just ahead of the match within the same property.
        assertTrue(issue.getString("before").endsWith("To order one, "), issue::toString);
        JSONObject site = data(EDITOR, "{ complianceScan { scanSite(siteKey:\"acme\", language:\"en\") { status scannedPages "
                + "terms { term uses } } } }", null, "complianceScan").getJSONObject("scanSite");
        assertEquals("ISSUES", site.getString("status"));
        // Across the whole site, the term is used once.
        assertEquals("[{\"term\":\"click here\",\"uses\":1}]", site.getJSONArray("terms").toString());
        assertEquals("Invalid language", error(EDITOR, page.replace("language:\"en\"", "language:\"french\""), null));
        // Disabling the compliance section makes scans refused; the section is enabled again
        // before the test ends.
        data(ADMIN, "mutation { contentGovernance { saveSiteSettings(siteKey:\"acme\", disabled:[\"compliance\"]) { disabled } } }",
                null, "contentGovernance");
        assertEquals("The compliance scan is not enabled on this site", error(EDITOR, page, null));
        data(ADMIN, "mutation { contentGovernance { saveSiteSettings(siteKey:\"acme\", disabled:[]) { disabled } } }", null, "contentGovernance");
    }

    @Test
    @Order(5)
    void glossaryTypesOfTheFormerModuleAreTakenOver() throws Exception {
        NodeTypeRegistry registry = NodeTypeRegistry.getInstance();
        // Registers the module's own definitions under the former module's id, so ccs:glossary
        // starts out owned by content-compliance-scan.
        registry.addDefinitionsFile(new UrlResource(getClass().getClassLoader().getResource("META-INF/definitions.cnd")),
                "content-compliance-scan");
        assertEquals("content-compliance-scan", registry.getNodeType("ccs:glossary").getSystemId());
        // Restarting the GlossaryTypeOwner component makes it claim the type back for this module.
        host.restart("org.selveno.community.contentgovernance.compliance.service.internal.GlossaryTypeOwner");
        assertEquals("content-governance", registry.getNodeType("ccs:glossary").getSystemId());
    }

    @Test
    @Order(6)
    void glossaryLanguagesAreTheSiteLanguages() throws Exception {
        // Asks for the choices of the glossary language property in French, under the acme
        // contents folder.
        String choices = host.send("/cms/choicelist?nodeType=ccs:glossary&property=language&parent=/sites/acme/contents&locale=fr",
                EDITOR, null).body();
        // The values are the site's languages, en and fr, and their display names are given in the
        // requested locale.
        assertEquals("[{\"displayName\":\"anglais\",\"value\":\"en\"},{\"displayName\":\"français\",\"value\":\"fr\"}]", choices);
    }
}
