/*
 * Checks the menuManager GraphQL API as a site administrator on a host started once for the class,
 * against the acme site and its French footer menu. Tests create their own menus and save item
 * trees against a revision counter. They read the menus back for editing or in resolved form, and
 * copy, update and delete them. The last test checks the error message each mistake produces.
 * Created menus stay on the shared host, so the listing test looks only at the last two entries.
 */
package org.selveno.community.menumanager.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.Host;
import org.selveno.services.content.JCRTemplate;

class MenuManagerGraphQLTest {

    /**
     * The site administrator used for every call expected to succeed; editor credentials appear
     * only where a refusal is expected.
     */
    private static final String ADMIN = "siteadmin:siteadmin1234";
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
     * Fails the test on any error, printing the whole result, and returns the menuManager object
     * of the data.
     */
    private static JSONObject data(String query, JSONObject variables) throws Exception {
        JSONObject result = host.graphql(ADMIN, query, variables);
        assertTrue(!result.has("errors"), result::toString);
        return result.getJSONObject("data").getJSONObject("menuManager");
    }

    /**
     * Returns the first error message, for tests that expect a refusal.
     */
    private static String error(String credentials, String query, JSONObject variables) throws Exception {
        return host.graphql(credentials, query, variables).getJSONArray("errors").getJSONObject(0).getString("message");
    }

    /**
     * Creates an English menu in acme and returns its path; the listing test shows a new menu
     * starts at revision 0.
     */
    private static String create(String title) throws Exception {
        return data("mutation($t:String!) { menuManager { createMenu(siteKey:\"acme\", title:$t, language:\"en\") { path } } }",
                new JSONObject().put("t", title)).getJSONObject("createMenu").getString("path");
    }

    /**
     * The tree is sent as a JSON string, and the revision is the one the caller last read; a save
     * that matches it returns the next revision.
     */
    private static final String SAVE = "mutation($p:String!, $r:Long!, $t:String!) { menuManager { "
            + "saveMenu(path:$p, language:\"en\", revision:$r, tree:$t) { revision itemCount } } }";

    /**
     * Returns the raw result so that callers can read either data or errors.
     */
    private static JSONObject save(String path, long revision, String tree) throws Exception {
        return host.graphql(ADMIN, SAVE, new JSONObject().put("p", path).put("r", revision).put("t", tree));
    }

    /**
     * The home page's identifier, read with a system session, is what a page item stores as its
     * target.
     */
    private static String homeId() throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(s -> s.getNode("/sites/acme/home").getIdentifier());
    }

    @Test
    void createdMenusAreListedInCreationOrder() throws Exception {
        String first = create("Listed");
        String second = create("Also listed");
        JSONArray menus = data("{ menuManager { menus(siteKey:\"acme\", language:\"en\") { path title itemCount revision } } }", null)
                .getJSONArray("menus");
        JSONObject last = menus.getJSONObject(menus.length() - 1);
        // Creation order puts the two new menus last, first before second.
        assertEquals(first, menus.getJSONObject(menus.length() - 2).getString("path"), menus::toString);
        assertEquals(second, last.getString("path"));
        assertEquals("Also listed", last.getString("title"));
        assertEquals(0, last.getInt("revision"));
    }

    @Test
    void savedTreeIsReadBackForEditingWithItsPageTarget() throws Exception {
        String path = create("Edited");
        // One page item pointing at home, with one external link child that opens in a new tab.
        String tree = "{\"items\":[{\"kind\":\"page\",\"label\":\"Start\",\"page\":\"" + homeId() + "\",\"children\":["
                + "{\"kind\":\"externalLink\",\"label\":\"Blog\",\"url\":\"https://blog.example.com\",\"newTab\":true}]}]}";
        JSONObject saved = save(path, 0, tree).getJSONObject("data").getJSONObject("menuManager").getJSONObject("saveMenu");
        // Saving at revision 0 gives revision 1, and itemCount counts nested items: one page plus
        // one child makes 2.
        assertEquals(1, saved.getInt("revision"));
        assertEquals(2, saved.getInt("itemCount"));
        JSONObject menu = data("query($p:String!) { menuManager { editableMenu(path:$p, language:\"en\") { revision "
                + "items { kind label target { path title } children { kind url newTab } } } } }", new JSONObject().put("p", path))
                .getJSONObject("editableMenu");
        JSONObject item = menu.getJSONArray("items").getJSONObject(0);
        // The stored identifier is resolved back to the page's path and title for the editor.
        assertEquals("/sites/acme/home", item.getJSONObject("target").getString("path"));
        assertEquals("Home", item.getJSONObject("target").getString("title"));
        assertEquals("https://blog.example.com", item.getJSONArray("children").getJSONObject(0).getString("url"));
    }

    @Test
    void staleRevisionIsAConflict() throws Exception {
        String path = create("Locked");
        // This save moves the menu to revision 1, so sending 0 again is stale and is answered with
        // conflict.
        save(path, 0, "{\"items\":[]}");
        assertEquals("conflict", save(path, 0, "{\"items\":[]}").getJSONArray("errors").getJSONObject(0).getString("message"));
    }

    @Test
    void resolvedMenuInBothWorkspaces() throws Exception {
        // The footer menu already exists in the fixture; %s becomes either nothing or the EDIT
        // workspace argument.
        String query = "{ menuManager { resolvedMenu(menu:\"/sites/acme/menus/footer\", language:\"fr\"%s) { title "
                + "items { label children { label url newTab } } } } }";
        for (String workspace : new String[] {"", ", workspace:\"EDIT\""}) {
            // Both passes expect the same French title and link, so the fixture content must be
            // readable in either workspace.
            JSONObject menu = data(String.format(query, workspace), null).getJSONObject("resolvedMenu");
            assertEquals("Pied de page", menu.getString("title"));
            JSONObject link = menu.getJSONArray("items").getJSONObject(0).getJSONArray("children").getJSONObject(0);
            assertEquals("État du service", link.getString("label"));
            assertEquals("https://status.acme.example.com", link.getString("url"));
        }
    }

    @Test
    void updateDuplicateAndDelete() throws Exception {
        String path = create("Original");
        // A section containing a section: two items in total.
        save(path, 0, "{\"items\":[{\"kind\":\"section\",\"label\":\"A\",\"children\":[{\"kind\":\"section\",\"label\":\"B\"}]}]}");
        JSONObject vars = new JSONObject().put("p", path);
        // Sets the French title and an English fallback on the original.
        assertTrue(data("mutation($p:String!) { menuManager { updateMenu(path:$p, language:\"fr\", title:\"Originel\", "
                + "fallbackLanguage:\"en\") } }", vars).getBoolean("updateMenu"));
        JSONObject copy = data("mutation($p:String!) { menuManager { duplicateMenu(path:$p, title:\"Copy\", language:\"en\") "
                + "{ path title itemCount revision } } }", vars).getJSONObject("duplicateMenu");
        // The copy keeps both items but starts again at revision 0.
        assertEquals(2, copy.getInt("itemCount"));
        assertEquals(0, copy.getInt("revision"));
        assertTrue(data("mutation($p:String!) { menuManager { deleteMenu(path:$p) } }", new JSONObject().put("p", copy.getString("path")))
                .getBoolean("deleteMenu"));
        // Reading French afterwards shows the update kept on the original after the copy was
        // deleted.
        JSONObject fr = data("query($p:String!) { menuManager { editableMenu(path:$p, language:\"fr\") { title fallbackLanguage } } }",
                vars).getJSONObject("editableMenu");
        assertEquals("Originel", fr.getString("title"));
        assertEquals("en", fr.getString("fallbackLanguage"));
    }

    @Test
    void mistakesAreRefusedWithTheModuleMessages() throws Exception {
        // A site key containing '/' gives the permission message, not a distinct one.
        assertEquals("Permission denied", error(ADMIN, "{ menuManager { menus(siteKey:\"a/b\", language:\"en\") { path } } }", null));
        // Language codes are case sensitive: EN is unknown, while en works.
        assertEquals("Unknown language", error(ADMIN, "{ menuManager { menus(siteKey:\"acme\", language:\"EN\") { path } } }", null));
        assertEquals("Permission denied", error("editor:editor1234",
                "{ menuManager { menus(siteKey:\"acme\", language:\"en\") { path } } }", null));
        // An unknown fallback language is refused with the same message.
        assertEquals("Unknown language", error(ADMIN, "mutation { menuManager { updateMenu(path:\"/sites/acme/menus/footer\", "
                + "language:\"en\", fallbackLanguage:\"xx\") } }", null));
        // A tree that is not JSON is reported as unreadable.
        assertEquals("unreadable", save("/sites/acme/menus/footer", 1, "not json").getJSONArray("errors").getJSONObject(0)
                .getString("message"));
        // A link whose scheme is not http or https is refused with badUrl.
        assertEquals("badUrl", save("/sites/acme/menus/footer", 1, "{\"items\":[{\"kind\":\"externalLink\",\"label\":\"X\","
                + "\"url\":\"javascript:alert(1)\"}]}").getJSONArray("errors").getJSONObject(0).getString("message"));
    }
}
