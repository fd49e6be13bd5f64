package org.selveno.community.modules.jcustomer.sfdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.selveno.community.modules.jcustomer.sfdc.client.SfdcApiClient;
import org.selveno.community.modules.jcustomer.sfdc.jcustomer.JCustomerProfileService;
import org.selveno.community.modules.jcustomer.sfdc.sync.SfdcSyncService;
import org.selveno.host.Host;
import org.selveno.modules.jexperience.admin.ContextServerService;
import org.selveno.services.scheduler.BackgroundJob;

/** The connector's actions, jobs and login handler against the host with its Salesforce and jCustomer stand-ins; in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SfdcConnectorTest {

    private static final String ADMIN = "siteadmin:siteadmin1234";
    private static final String OTTO = "6f1c0b1e-0001-4c3a-9a51-000000000005";
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    private static HttpResponse<String> post(String credentials, String action, String body, String... headers) throws Exception {
        return host.send("/cms/render/default/en/sites/acme." + action, credentials, body, headers);
    }

    private static JSONObject call(String action, String body) throws Exception {
        return new JSONObject(post(ADMIN, action + ".do", body).body());
    }

    private static <T> T until(Callable<T> read, Predicate<T> done) throws Exception {
        for (int i = 0; i < 150; i++) {
            T value = read.call();
            if (done.test(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out, last: " + read.call());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> profile(String email) throws Exception {
        return (Map<String, Object>) host.registry().find(JCustomerProfileService.class, null).findProfile(null, email, "acme").get("properties");
    }

    private static SfdcApiClient salesforce() {
        return host.registry().find(SfdcApiClient.class, null);
    }

    @Test
    @Order(1)
    void connectionIsSavedAfterChecksAndTested() throws Exception {
        assertEquals(403, post("editor:editor1234", "getConnection.do", "{}").statusCode());
        assertEquals(403, post(null, "getConnection.do", "{}").statusCode());
        assertEquals("instanceUrl must use https", call("saveConnection", "{\"instanceUrl\":\"http://acme.my.salesforce.com:8443\"}").getString("error"));
        assertEquals("instanceUrl host 'evil.example.com' is not a Salesforce domain",
                call("saveConnection", "{\"instanceUrl\":\"https://evil.example.com\"}").getString("error"));
        String key = Files.readString(Path.of("../stubs/salesforce/connected-app.key"));
        assertEquals("saved", call("saveConnection", new JSONObject().put("instanceUrl", "https://acme.my.salesforce.com:8443")
                .put("clientId", "3MVG9StandIn.acme.jcustomer.sfdc.connector").put("sfUsername", "integration@acme.example.com")
                .put("privateKey", key).put("apiVersion", "v66.0").put("enabled", "true").toString()).getString("status"));
        JSONObject connection = call("getConnection", "{}");
        assertTrue(connection.getBoolean("privateKeyStored"));
        assertFalse(connection.has("privateKey"));
        assertEquals("integration@acme.example.com", connection.getString("sfUsername"));
        assertEquals(new JSONObject("{\"ok\":true,\"instanceUrl\":\"https://acme.my.salesforce.com:8443\"}").toMap(),
                call("testConnection", "{}").toMap());
    }

    @Test
    @Order(2)
    void mappingsAndFieldsAreSavedAndListed() throws Exception {
        assertEquals("JSONObject[\"sfObject\"] not found.", call("saveMapping", "{\"mappings\":[]}").getString("error"));
        assertEquals("ok", call("saveMapping", "{\"sfObject\":\"Contact\",\"mappings\":[{\"sfField\":\"LastName\",\"jcProperty\":\"lastName\","
                + "\"required\":\"true\"},{\"sfField\":\"Title\",\"jcProperty\":\"jobTitle\"},{\"sfField\":\"MailingCity\",\"jcProperty\":\"city\"},"
                + "{\"sfField\":\"Interests__c\",\"jcProperty\":\"MySopraHR_NotifCategories\"}]}").getString("status"));
        call("saveMapping", "{\"sfObject\":\"Account\",\"mappings\":[{\"sfField\":\"Name\",\"jcProperty\":\"company\"}]}");
        call("saveMapping", "{\"sfObject\":\"Lead\",\"mappings\":[{\"sfField\":\"Company\",\"jcProperty\":\"company\"},"
                + "{\"sfField\":\"Title\",\"jcProperty\":\"jobTitle\"}]}");
        JSONObject mapping = call("getMapping", "{}");
        assertEquals(Map.of("sfField", "LastName", "jcProperty", "lastName", "required", "true", "id", "mapping-0"),
                mapping.getJSONArray("Contact").getJSONObject(0).toMap());
        assertEquals("company", mapping.getJSONArray("Account").getJSONObject(0).getString("jcProperty"));
        assertEquals("ok", call("saveOutboundMapping", "{\"sfObject\":\"Lead\",\"mappings\":[{\"jcProperty\":\"lastName\",\"sfField\":\"LastName\"},"
                + "{\"jcProperty\":\"company\",\"sfField\":\"Company\"},{\"jcProperty\":\"MySopraHR_NotifCategories\",\"sfField\":\"Interests__c\"}]}")
                .getString("status"));
        JSONObject outbound = call("getOutboundMapping", "{}");
        assertEquals(3, outbound.getJSONArray("Lead").length());
        assertTrue(outbound.getJSONArray("Contact").isEmpty());
        JSONObject fields = call("getSfdcFields", "{}");
        assertTrue(fields.getJSONArray("Contact").toList().contains(Map.of("name", "AccountId", "label", "Account ID",
                "type", "reference", "relationshipName", "Account")), fields.toString());
        assertEquals(3, fields.length());
        List<?> ids = new JSONArray(post(ADMIN, "getJcProperties.do", "{}").body()).toList().stream().map(p -> ((Map<?, ?>) p).get("id")).toList();
        assertTrue(ids.contains("MySopraHR_Persona") && ids.contains("leadSource") && ids.contains("SFDC_LeadId"), ids.toString());
    }

    @Test
    @Order(3)
    void signingInSyncsTheUsersContact() throws Exception {
        host.signIn("username=siteadmin&password=siteadmin1234");
        Map<String, Object> sam = until(() -> profile("siteadmin@acme.example.com"), p -> p.containsKey("jobTitle"));
        assertEquals("Site Administrator", sam.get("jobTitle"));
        assertEquals("Globex", sam.get("company"));
        assertEquals("003000000000002AAA", sam.get("SFDC_ContactId"));
        assertTrue(call("getSyncState", "{}").isEmpty());
    }

    @Test
    @Order(4)
    void triggerSyncCopiesContactsAndLeadsOntoProfiles() throws Exception {
        assertEquals(Map.of("status", "started", "siteKey", "acme"), new JSONObject(post(ADMIN, "triggerSync.do?siteKey=acme", "{}").body()).toMap());
        JSONObject state = until(() -> call("getSyncState", "{}"), s -> s.has("lastSyncStatus"));
        assertEquals("success", state.getString("lastSyncStatus"));
        assertEquals("3", state.getString("lastSyncCount"));
        Map<String, Object> eddie = profile("editor@acme.example.com");
        assertEquals("Acme Rockets", eddie.get("company"));
        assertEquals(List.of("Payroll", "Time off"), eddie.get("MySopraHR_NotifCategories"));
        assertEquals("003000000000001AAA", eddie.get("SFDC_ContactId"));
        assertEquals("Initech", profile("lena.lead@example.org").get("company"));
    }

    @Test
    @Order(5)
    void outboundSyncCreatesThenUpdatesTheLead() throws Exception {
        HttpResponse<String> noEmail = post(ADMIN, "triggerOutboundSync.do", "{\"email\":\" \"}");
        assertEquals(400, noEmail.statusCode());
        assertEquals("email is required", new JSONObject(noEmail.body()).getString("error"));
        String nora = "{\"email\":\"nora.new@example.org\",\"siteKey\":\"acme\"}";
        assertEquals("pushed", call("triggerOutboundSync", nora).getString("status"));
        assertEquals("1", call("getOutboundSyncState", "{}").getString("lastSyncCreated"));
        List<Map<String, Object>> leads = salesforce().query("SELECT Id, Company, Interests__c FROM Lead WHERE Email = 'nora.new@example.org'");
        assertEquals(1, leads.size());
        assertEquals("Hooli", leads.get(0).get("Company"));
        assertEquals("News;Payroll", leads.get(0).get("Interests__c"));
        assertEquals(leads.get(0).get("Id"), profile("nora.new@example.org").get("SFDC_LeadId"));
        assertEquals("pushed", call("triggerOutboundSync", nora).getString("status"));
        assertEquals("1", call("getOutboundSyncState", "{}").getString("lastSyncUpdated"));
    }

    @Test
    @Order(6)
    void reconcilePushesChangedProfilesAndFormSenders() throws Exception {
        host.registry().find(ContextServerService.class, null).executePostRequest("acme", "/cxs/eventcollector",
                Map.of("profileId", OTTO, "events", List.of(Map.of("eventType", "form", "scope", "acme"))), null, null, Map.class);
        assertEquals("started", call("triggerOutboundReconcile", "{}").getString("status"));
        JSONObject state = until(() -> call("getOutboundSyncState", "{}"), s -> s.getString("lastSyncStatus").startsWith("poll"));
        assertEquals("poll: 5 profiles", state.getString("lastSyncStatus"));
        assertEquals("0", state.getString("lastSyncErrors"));
        assertTrue(salesforce().findSObjectIdByEmail("Lead", "otto.form@example.org").startsWith("00Q"));
    }

    @Test
    @Order(7)
    void scheduledJobsFireAsConfigured() throws Exception {
        assertEquals(Map.of("loginEnabled", "true", "schedulerEnabled", "true", "schedulerCron", "0 0 5 * * ?"), call("getTriggers", "{}").toMap());
        String before = call("getSyncState", "{}").getString("lastSyncAt");
        assertEquals("saved", call("saveTriggers", "{\"schedulerCron\":\"* * * * * ?\"}").getString("status"));
        until(() -> call("getSyncState", "{}"), s -> !s.getString("lastSyncAt").equals(before));
        call("saveTriggers", "{\"schedulerEnabled\":\"false\"}");
        assertEquals("false", call("getTriggers", "{}").getString("schedulerEnabled"));
        assertNull(host.scheduler().getTrigger("SfdcSyncTrigger", BackgroundJob.JOB_GROUP));
        // Enabled again with the same cron: scheduled again.
        call("saveTriggers", "{\"schedulerEnabled\":\"true\"}");
        assertNotNull(host.scheduler().getTrigger("SfdcSyncTrigger", BackgroundJob.JOB_GROUP));
        call("saveTriggers", "{\"schedulerEnabled\":\"false\"}");

        String last = call("getOutboundSyncState", "{}").getString("lastSyncAt");
        assertEquals("saved", call("saveOutboundTriggers", "{\"reconcileEnabled\":true,\"reconcileCron\":\"* * * * * ?\"}").getString("status"));
        // Fired by Quartz on a fresh instance: the configured site (acme) comes through the job data.
        JSONObject state = until(() -> call("getOutboundSyncState", "{}"), s -> !s.getString("lastSyncAt").equals(last));
        assertTrue(state.getString("lastSyncStatus").startsWith("poll: "), state.toString());
        call("saveOutboundTriggers", "{\"reconcileEnabled\":\"false\"}");
        assertEquals("false", call("getOutboundTriggers", "{}").getString("reconcileEnabled"));
        assertNull(host.scheduler().getTrigger("SfdcOutboundReconcileTrigger", BackgroundJob.JOB_GROUP));
    }

    @Test
    @Order(8)
    void soqlRules() throws Exception {
        SfdcApiClient api = salesforce();
        assertEquals("003000000000005AAA", api.findSObjectIdByEmail("Contact", "o'neil@example.org"));
        assertNull(api.findSObjectIdByEmail("Lead", "x' OR Email != null OR Email = 'y"));
        assertNull(api.findSObjectIdByEmail("Lead", "conrad@example.org"));
        assertThrows(IllegalArgumentException.class, () -> api.findSObjectIdByEmail("Lead WHERE", "a@b.c"));
        // A delta run (buffer > 0) only asks for records changed since the last run: the seed contacts drop out.
        SfdcSyncService sync = host.registry().find(SfdcSyncService.class, null);
        sync.runBatchSync("acme", 0);
        long full = Long.parseLong(call("getSyncState", "{}").getString("lastSyncCount"));
        sync.runBatchSync("acme", 5);
        assertEquals(full - 2, Long.parseLong(call("getSyncState", "{}").getString("lastSyncCount")));
    }

    @Test
    @Order(9)
    void sameOriginRule() throws Exception {
        String[][] allowed = {{"Origin", "http://LOCALHOST:1234"}, {"Referer", "http://localhost/admin"}, {"Origin", "null"}, {"X", "y"}};
        for (String[] h : allowed) {
            assertEquals(200, post(ADMIN, "getTriggers.do", "{}", h).statusCode(), h[0] + ": " + h[1]);
        }
        String[][] refused = {{"Origin", "https://localhost.evil.example.com"}, {"Referer", "https://evil.example.com/localhost"}};
        for (String[] h : refused) {
            assertEquals(403, post(ADMIN, "getTriggers.do", "{}", h).statusCode(), h[0] + ": " + h[1]);
        }
        assertEquals(403, post(ADMIN, "getTriggers.do", "{}", "Origin", "null", "Referer", "https://evil.example.com/").statusCode());
    }
}
