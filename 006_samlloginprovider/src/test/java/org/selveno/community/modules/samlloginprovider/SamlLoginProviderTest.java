package org.selveno.community.modules.samlloginprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.Host;

class SamlLoginProviderTest {

    /**
     * Sent as Basic sign-in credentials in "user:password" form.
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
     * A null body makes this a GET, and null credentials send no Authorization header.
     */
    private static HttpResponse<String> get(String hostName, String path) throws Exception {
        return host.send(path, null, null, "Host", hostName);
    }

    /**
     * Keeps only the raw path and raw query of the redirect, so assertions compare the
     * percent-encoded text exactly and ignore scheme and port. It throws when the response has no
     * Location header.
     */
    private static String location(HttpResponse<String> response) {
        URI location = URI.create(response.headers().firstValue("Location").orElseThrow());
        return location.getRawPath() + (location.getRawQuery() == null ? "" : "?" + location.getRawQuery());
    }

    private static JSONObject graphql(String credentials, String query) throws Exception {
        return host.graphql(credentials, query, null);
    }

    /**
     * Reads the first GraphQL error message; an answer without an errors array makes the JSON
     * lookup throw.
     */
    private static String error(String credentials, String query) throws Exception {
        return graphql(credentials, query).getJSONArray("errors").getJSONObject(0).getString("message");
    }

    @Test
    void updateIsStoredAndReadBack() throws Exception {
        // The fqdn is padded with spaces and has capitals, so the expected value shows the stored
        // host is trimmed and lower-cased.
        JSONObject updated = graphql(ADMIN, "mutation { samlLoginProvider { update(siteKey:\"acme\", "
                + "fqdn:\" SSO.acme.localhost \", buttonLabel:\"Entrer avec le SSO\") { fqdn buttonLabel } } }");
        assertEquals("sso.acme.localhost", updated.getJSONObject("data").getJSONObject("samlLoginProvider")
                .getJSONObject("update").getString("fqdn"));
        // The file lives in the host's work copy of the etc folder; spaces in the label are
        // written there as '+'.
        String file = Files.readString(host.etc().resolve("org.selveno.community.samlloginprovider.site-acme.cfg"));
        assertTrue(file.contains("fqdn = sso.acme.localhost") && file.contains("buttonLabel = Entrer+avec+le+SSO"), file);
        JSONObject config = graphql(ADMIN, "{ samlLoginProvider { config(siteKey:\"acme\") { fqdn serverNames samlConfigured "
                + "buttonLabel } } }").getJSONObject("data").getJSONObject("samlLoginProvider").getJSONObject("config");
        assertEquals("Entrer avec le SSO", config.getString("buttonLabel"));
        assertTrue(config.getBoolean("samlConfigured"));
        // The server names include hosts beyond the one saved by this update.
        assertEquals(List.of("acme.localhost", "shared.localhost", "sso.acme.localhost"), config.getJSONArray("serverNames").toList());
        assertTrue(get("acme.localhost", "/saml-login").body().contains(">Entrer avec le SSO</button>"));
    }

    @Test
    void badHostsAndCallersAreRefused() throws Exception {
        // A value with a scheme and slashes is not a host name, so the whole list is refused.
        assertEquals("Invalid host list: enter comma-separated RFC 1123 hostnames, or leave it empty.",
                error(ADMIN, "mutation { samlLoginProvider { update(siteKey:\"acme\", fqdn:\"https://sso.acme.com\") { fqdn } } }"));
        assertEquals("This host is also declared by another site, so it cannot be listed: shared.localhost. Give it to one site only.",
                error(ADMIN, "mutation { samlLoginProvider { update(siteKey:\"acme\", fqdn:\"shared.localhost\") { fqdn } } }"));
        assertEquals("Access denied: siteAdminSamlLoginProvider",
                error("editor:editor1234", "{ samlLoginProvider { config(siteKey:\"acme\") { fqdn } } }"));
        assertEquals("Invalid site key", error(ADMIN, "{ samlLoginProvider { config(siteKey:\"my site\") { fqdn } } }"));
    }

    @Test
    void choicePage() throws Exception {
        HttpResponse<String> page = get("acme.localhost", "/saml-login?redirect=/sites/acme/home.html");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("action=\"/cms/login\"") && page.body().contains("action=\"/home.connect.saml\""));
        // The SAML form sends the user back through the return hop, with the original target
        // percent-encoded once inside its redirect parameter.
        assertTrue(page.body().contains("value=\"/saml-login-return?redirect=%2Fsites%2Facme%2Fhome.html\""), page.body());
        // A protocol-relative target must not reach the page in any form.
        assertFalse(get("acme.localhost", "/saml-login?redirect=//evil.example.com/x").body().contains("evil"));
        // A POST with a JSON body is answered 405.
        assertEquals(405, host.send("/saml-login", null, "{}", "Host", "acme.localhost").statusCode());
    }

    @Test
    void returnHopGoesToSafeTargetsOnly() throws Exception {
        assertEquals("/sites/acme/home.html?x=1", location(get("acme.localhost", "/saml-login-return?redirect=%2Fsites%2Facme%2Fhome.html%3Fx%3D1")));
        // A path with a dot segment and an absolute URL both fall back to the root.
        assertEquals("/", location(get("acme.localhost", "/saml-login-return?redirect=/a/../admin")));
        assertEquals("/", location(get("acme.localhost", "/saml-login-return?redirect=https://evil.example.com")));
    }

    @Test
    void stockLoginAndLogoutAreReplacedPerHost() throws Exception {
        // A host listed for the site goes straight to the SAML connector, through the return hop.
        assertEquals("/home.connect.saml?redirect=%2Fsaml-login-return%3Fredirect%3D%252Fsites%252Facme%252Fhome.html",
                location(get("sso.acme.localhost", "/cms/login?redirect=/sites/acme/home.html")));
        // Logout on the listed host redirects to the stock logout with a root target.
        assertEquals("/cms/logout?redirect=%2F", location(get("sso.acme.localhost", "/cms/logout")));
        // Another host of the site gets the choice page, and keeps the stock logout.
        assertEquals("/saml-login?redirect=%2Fsites%2Facme%2Fhome.html",
                location(get("acme.localhost", "/cms/login?redirect=/sites/acme/home.html")));
        assertEquals("/", location(get("acme.localhost", "/cms/logout")));
        // No SAML for a site without the module, nor for a host two sites share.
        assertEquals(200, get("beta.localhost", "/cms/login").statusCode());
        assertEquals(200, get("shared.localhost", "/cms/login").statusCode());
        // The stock form's POST is never redirected to SAML.
        HttpResponse<String> post = host.signIn("username=editor&password=editor1234&redirect=/sites/acme/home.html",
                "Host", "sso.acme.localhost");
        // The form sign-in lands on its own redirect target rather than on the SAML connector.
        assertEquals("/sites/acme/home.html", location(post));
    }

    @Test
    void safeTargetRules() {
        // Doubled slashes inside the query do not make the target unsafe.
        assertTrue(SamlLoginUrlProvider.isSafeTarget("/sites/acme/home.html?a=//b"));
        // The last case is a 2049-character path, which is refused for its length alone.
        for (String bad : new String[] {null, "", "//evil.com", "https://evil.com", "/a#b", "/a//b", "/a/./b", "/a/..",
                "/a b", "/a\\b", "/x/cms/login", "/home.connect.saml", "/" + "a".repeat(2048)}) {
            // The bad value is the failure message, so a failing case names itself.
            assertFalse(SamlLoginUrlProvider.isSafeTarget(bad), bad);
        }
    }
}
