/*
 * Checks the provisioning mutation through HTTP calls to a host started once for the class, and
 * checks the caller guard directly with proxy requests. Each successful script writes a
 * configuration file under the host's etc folder, so tests assert on those files as well as on the
 * GraphQL response. The tests share the host. Each test therefore writes its own configuration
 * name, and the session test switches the session setting back to false when it is done.
 */
package org.selveno.community.graphql.provider.dxm.extensions.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.function.BiPredicate;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.Host;

class ProvisioningMutationTest {

    /**
     * User and password pair the host client sends as request credentials; root passes the admin
     * permission.
     */
    private static final String ROOT = "root:root1234";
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
     * Builds a full GraphQL request body. The script is a one-element JSON array holding an
     * editConfiguration operation, sent through the variable s so it needs no escaping inside the
     * query text. For example, script("org.example.first", "greeting", "hello") asks for
     * greeting=hello in the org.example.first configuration.
     */
    private static String script(String pid, String key, String value) {
        JSONObject op = new JSONObject().put("editConfiguration", pid).put("properties", new JSONObject().put(key, value));
        return new JSONObject().put("query", "mutation($s:String!) { runProvisioningScript(script:$s) }")
                .put("variables", new JSONObject().put("s", "[" + op + "]")).toString();
    }

    /** A signed-in browser session's cookie. */
    private static String sessionCookie() throws Exception {
        // Keeps only the name=value part of Set-Cookie, before the first ';', which is the form a
        // Cookie request header takes; orElseThrow fails the test when sign-in sets no cookie.
        return host.signIn("username=root&password=root1234").headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    /**
     * Where a successful editConfiguration is expected to land: the file named after the pid with
     * .cfg in the host's etc folder.
     */
    private static Path cfg(String pid) {
        return host.etc().resolve(pid + ".cfg");
    }

    @Test
    void scriptWithBasicCredentialsRuns() throws Exception {
        String body = host.send("/modules/graphql", ROOT, script("org.example.first", "greeting", "hello")).body();
        assertEquals("{\"data\":{\"runProvisioningScript\":true}}", body);
        assertTrue(Files.readString(cfg("org.example.first")).contains("greeting=hello"));
    }

    @Test
    void sessionCallIsRefusedUntilSessionRequestsAreAllowed() throws Exception {
        String cookie = sessionCookie();
        // Cookie only, no credentials: the guard refuses while session requests are not allowed,
        // and no file is written.
        String refused = host.send("/modules/graphql", null, script("org.example.second", "a", "b"), "Cookie", cookie).body();
        assertEquals("Session requests must carry the caller's Basic credentials",
                new JSONObject(refused).getJSONArray("errors").getJSONObject(0).getString("message"));
        assertFalse(Files.exists(cfg("org.example.second")));

        // The setting is switched on by a provisioning script sent with root credentials, the same
        // path any configuration takes.
        host.send("/modules/graphql", ROOT, script(ProvisioningSettings.PID, ProvisioningSettings.ALLOW_SESSION_REQUESTS, "true"));
        String allowed = host.send("/modules/graphql", null, script("org.example.second", "a", "b"), "Cookie", cookie).body();
        assertEquals("{\"data\":{\"runProvisioningScript\":true}}", allowed);
        // Restores the default so that later tests see session requests refused.
        host.send("/modules/graphql", ROOT, script(ProvisioningSettings.PID, ProvisioningSettings.ALLOW_SESSION_REQUESTS, "false"));
    }

    @Test
    void nonAdministratorIsRefused() throws Exception {
        // The editor fails the admin permission, so the error is the generic permission message
        // rather than the guard's.
        String editor = host.send("/modules/graphql", "editor:editor1234", script("org.example.third", "a", "b")).body();
        assertEquals("Permission denied", new JSONObject(editor).getJSONArray("errors").getJSONObject(0).getString("message"));
        assertFalse(Files.exists(cfg("org.example.third")));
    }

    /** A request with a valid requested session and that Authorization header. */
    private static HttpServletRequest sessionRequest(String authorization) {
        // Proxy answering three methods: session id "s1", a valid session, and the given value for
        // every getHeader call whatever the header name. Every other method returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(ProvisioningMutationTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, m, args) -> switch (m.getName()) {
                    case "getRequestedSessionId" -> "s1";
                    case "isRequestedSessionIdValid" -> true;
                    case "getHeader" -> authorization;
                    default -> null;
                });
    }

    private static String basic(String pair) {
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes());
    }

    @Test
    void callerCredentialRules() {
        // Accepts only alice with the password pa:ss, which contains a colon on purpose.
        BiPredicate<String, String> check = (u, p) -> u.equals("alice") && p.equals("pa:ss");
        // A matching Basic header passes even with session requests off; the password keeps its
        // colon, so the pair is expected to split at the first colon only.
        assertTrue(ScriptCallerPolicy.accepts(sessionRequest(basic("alice:pa:ss")), "alice", false, check));
        // With session requests allowed, no request and no user still pass.
        assertTrue(ScriptCallerPolicy.accepts(null, null, true, check));
        // Without a request and without session permission, a named user is refused.
        assertFalse(ScriptCallerPolicy.accepts(null, "alice", false, check));
        // Each header fails: a user other than the signed-in one, a wrong password, no colon, text
        // that is not Base64, and a non-Basic scheme. The header serves as the failure message.
        for (String header : List.of(basic("bob:pa:ss"), basic("alice:wrong"), basic("alice"), "Basic %%%", "Bearer x")) {
            assertFalse(ScriptCallerPolicy.accepts(sessionRequest(header), "alice", false, check), header);
        }
    }
}
