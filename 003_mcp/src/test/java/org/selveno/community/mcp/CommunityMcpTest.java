/*
 * Checks the community MCP module end to end on one host started for the class. Tools are called
 * as JSON-RPC tools/call requests on the MCP endpoint, and settings and skills are changed through
 * GraphQL as root. The whitelist gate is also called directly from the host's service registry.
 * Tool errors are read from structuredContent.error.code, with codes such as forbidden, validation
 * and not_found. Tests that change shared state undo it: the whitelist is emptied in a finally
 * block, and the saved skill is deleted.
 */
package org.selveno.community.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.community.mcp.access.Denial;
import org.selveno.community.mcp.access.GraphQLWhitelistGate;
import org.selveno.host.Host;

class CommunityMcpTest {

    /**
     * Root's user and password pair, sent by the host client as request credentials.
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

    /** The MCP result of a tools/call. */
    private static JSONObject call(String credentials, String tool, JSONObject arguments, String... headers) throws Exception {
        // Arguments are left out entirely when null, which is how the tests call tools that take
        // none.
        JSONObject params = new JSONObject().put("name", tool);
        if (arguments != null) {
            params.put("arguments", arguments);
        }
        // Uses a fixed id of 1, since each call waits for its own response; the result member is
        // returned, and the test fails if the response has none.
        String body = new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", "tools/call").put("params", params).toString();
        return new JSONObject(host.send("/modules/mcp", credentials, body, headers).body()).getJSONObject("result");
    }

    private static String code(JSONObject result) {
        // Asserts the error flag first, so calling code on a successful result fails the test with
        // the result as the message.
        assertTrue(result.getBoolean("isError"), result::toString);
        return result.getJSONObject("structuredContent").getJSONObject("error").getString("code");
    }

    private static JSONObject graphql(String query) throws Exception {
        return host.graphql(ROOT, query, null);
    }

    private static JSONObject execute(String query) throws Exception {
        return call(ROOT, "community.graphql.execute", new JSONObject().put("query", query));
    }

    @Test
    void executeRunsQueriesAndWhitelistedMutationsOnly() throws Exception {
        // A plain query passes the gate under the default empty whitelist. The first skill is
        // default/hello-selveno because listing sorts keys, and it sorts before team/review, the
        // only other key these tests save.
        JSONObject read = execute("{ communityMcp { skills { name } } }");
        assertFalse(read.getBoolean("isError"));
        assertEquals("default/hello-selveno", read.getJSONObject("structuredContent").getJSONObject("data")
                .getJSONObject("communityMcp").getJSONArray("skills").getJSONObject(0).getString("name"));
        // A mutation field is refused until its 'mutation:<field>' entry is in the whitelist, and
        // the message names that entry.
        String mutation = "mutation { menuManager { __typename } }";
        JSONObject refused = execute(mutation);
        assertEquals("forbidden", code(refused));
        assertTrue(refused.getJSONObject("structuredContent").getJSONObject("error").getString("message")
                .contains("'mutation:menuManager' is not allowed"));
        // A blank query is rejected as a validation error rather than as forbidden.
        assertEquals("validation", code(execute("  ")));

        // The whitelist is set through GraphQL; after that the same mutation succeeds and the
        // stored list reads back unchanged.
        assertTrue(graphql("mutation { communityMcp { saveSettings(whitelist:[\"mutation:menuManager\"]) } }")
                .getJSONObject("data").getJSONObject("communityMcp").getBoolean("saveSettings"));
        try {
            JSONObject allowed = execute(mutation);
            assertFalse(allowed.getBoolean("isError"), allowed::toString);
            assertEquals("[\"mutation:menuManager\"]", graphql("{ communityMcp { whitelist } }").getJSONObject("data")
                    .getJSONObject("communityMcp").getJSONArray("whitelist").toString());
        } finally {
            // Emptying the whitelist restores the read-only default for the other tests, even when
            // an assertion fails.
            graphql("mutation { communityMcp { saveSettings(whitelist:[]) } }");
        }
    }

    @Test
    void introspectGivesOverviewAndNamedTypes() throws Exception {
        // Without arguments, introspect returns an overview: the schema's root type names and a
        // map of types.
        JSONObject overview = call(ROOT, "community.graphql.introspect", null).getJSONObject("structuredContent");
        assertEquals("Query", overview.getJSONObject("schema").getJSONObject("queryType").getString("name"));
        assertTrue(overview.getJSONObject("types").has("Mutation"));
        // Named types come back in detail; an unknown name is listed under skippedTypes instead of
        // failing the call.
        JSONObject detail = call(ROOT, "community.graphql.introspect",
                new JSONObject().put("typeNames", new String[] {"CommunityMcpSkill", "Nope"})).getJSONObject("structuredContent");
        // Three fields, matching the name, mcpName and description getters of the skill type.
        assertEquals(3, detail.getJSONObject("types").getJSONObject("CommunityMcpSkill").getJSONArray("fields").length());
        assertEquals("[\"Nope\"]", detail.getJSONArray("skippedTypes").toString());
        // typeNames given as a string instead of a list is a validation error.
        assertEquals("validation", code(call(ROOT, "community.graphql.introspect", new JSONObject().put("typeNames", "x"))));
    }

    @Test
    void skillsAreSavedListedReadAndDeleted() throws Exception {
        // Saving a nested key creates its team folder; the same key is then listed, read with its
        // content, deleted and finally reported as not_found.
        assertTrue(graphql("mutation { communityMcp { saveSkill(name:\"team/review\", mcpName:\"Review\", description:\"How to review\", "
                + "content:\"# Review\") } }").getJSONObject("data").getJSONObject("communityMcp").getBoolean("saveSkill"));
        String listed = call(ROOT, "community.skill.list", null).getJSONObject("structuredContent").toString();
        assertTrue(listed.contains("\"name\":\"team/review\""), listed);
        JSONObject skill = call(ROOT, "community.skill.get", new JSONObject().put("name", "team/review")).getJSONObject("structuredContent");
        assertEquals("# Review", skill.getString("content"));
        // A key with no skill node gives the not_found code.
        assertEquals("not_found", code(call(ROOT, "community.skill.get", new JSONObject().put("name", "team/nope"))));
        assertTrue(graphql("mutation { communityMcp { deleteSkill(name:\"team/review\") } }").getJSONObject("data")
                .getJSONObject("communityMcp").getBoolean("deleteSkill"));
        assertEquals("not_found", code(call(ROOT, "community.skill.get", new JSONObject().put("name", "team/review"))));
    }

    @Test
    void mutationsRefuseBadInputAndNonAdministrators() throws Exception {
        // a//b has an empty segment, so validateSkillName throws and its message reaches the
        // client.
        assertTrue(graphql("mutation { communityMcp { saveSkill(name:\"a//b\", content:\"x\") } }").getJSONArray("errors")
                .getJSONObject(0).getString("message").startsWith("Invalid skill name"));
        // This whitelist entry is refused at save time with a message containing 'is refused'.
        assertTrue(graphql("mutation { communityMcp { saveSettings(whitelist:[\"mutation:admin.selveno.configuration\"]) } }")
                .getJSONArray("errors").getJSONObject(0).getString("message").contains("is refused"));
        // The admin permission on the query fields stops an editor.
        JSONObject editor = host.graphql("editor:editor1234", "{ communityMcp { skills { name } } }", null);
        assertEquals("Permission denied", editor.getJSONArray("errors").getJSONObject(0).getString("message"));
    }

    @Test
    void toolsNeedAnAdministratorWithAnAuthorizationHeader() throws Exception {
        // Tools refuse a site administrator.
        assertEquals("forbidden", code(call("siteadmin:siteadmin1234", "community.skill.list", null)));
        String cookie = host.signIn("username=root&password=root1234").headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        // A root session cookie without an Authorization header is refused, and the message names
        // the header that is needed.
        JSONObject byCookie = call(null, "community.skill.list", null, "Cookie", cookie);
        assertEquals("forbidden", code(byCookie));
        assertTrue(byCookie.getJSONObject("structuredContent").getJSONObject("error").getString("message").contains("Authorization header"));
    }

    @Test
    void gateRules() {
        // The gate is taken from the host's registry so its rules can be checked without HTTP.
        GraphQLWhitelistGate gate = host.registry().find(GraphQLWhitelistGate.class, null);
        // Each query maps to the denial kind it should produce: a protected admin query, a
        // mutation outside the whitelist, the skill deletion mutation, a named fragment spread,
        // unparsable text and a subscription.
        Map<String, Denial.Kind> cases = Map.of(
                "{ admin { version } }", Denial.Kind.PROTECTED_QUERY,
                "mutation { jcr { __typename } }", Denial.Kind.MUTATION_NOT_ALLOWED,
                "mutation { communityMcp { deleteSkill(name:\"x\") } }", Denial.Kind.NEVER_ALLOWED,
                "{ ...F } fragment F on Query { platform }", Denial.Kind.NAMED_SPREAD,
                "{ a ", Denial.Kind.PARSE,
                "subscription { events }", Denial.Kind.SUBSCRIPTION);
        // evaluate yields an Optional denial; orElseThrow fails the case if the query is allowed,
        // and the query serves as the failure message.
        cases.forEach((query, kind) -> assertEquals(kind, gate.evaluate(query, "root", "127.0.0.1").orElseThrow().kind(), query));
        // An inline fragment is allowed where a named spread is refused, so an empty result means
        // the query was accepted.
        assertTrue(gate.evaluate("{ platform ... on Query { platform } }", "root", "127.0.0.1").isEmpty());
    }
}
