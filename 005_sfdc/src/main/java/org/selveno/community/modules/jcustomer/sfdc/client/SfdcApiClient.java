package org.selveno.community.modules.jcustomer.sfdc.client;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.selveno.community.modules.jcustomer.sfdc.auth.SfdcAuthService;
import org.selveno.community.modules.jcustomer.sfdc.config.ConnectorConfigService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Salesforce REST API wrapper. Uses the connection settings from ConnectorConfigService
 * and returns parsed JSON as plain maps and lists.
 *
 * <p>SOQL queries follow {@code nextRecordsUrl} automatically until no further page is returned.</p>
 */
@Component(service = SfdcApiClient.class, immediate = true)
public class SfdcApiClient {

    private static final Logger logger = LoggerFactory.getLogger(SfdcApiClient.class);
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    /** Only plain SObject API names ({@code Contact}, {@code My_Object__c}) may reach the URL. */
    private static final Pattern SOBJECT_NAME =
            Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Guards every place an SObject name is concatenated into a URL path or SOQL FROM clause; null
     * or anything with dots, slashes, spaces or quotes is rejected.
     */
    private static String requireSObjectName(String type) {
        if (type == null || !SOBJECT_NAME.matcher(type).matches()) {
            throw new IllegalArgumentException("Invalid Salesforce object name: " + type);
        }
        return type;
    }

    private SfdcAuthService authService;
    private ConnectorConfigService configService;

    @Reference
    public void setAuthService(SfdcAuthService s) { this.authService = s; }

    @Reference
    public void setConfigService(ConnectorConfigService s) { this.configService = s; }

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    /**
     * Execute a SOQL query and return all records, following pagination automatically.
     *
     * @param soql Full SOQL string, e.g.
     *             {@code SELECT Id, Email, FirstName, LastName FROM Contact WHERE Email != null}
     * @return flat list of record maps
     */
    public List<Map<String, Object>> query(String soql) throws Exception {
        Map<String, String> cfg = configService.loadConnection();
        String instanceUrl = cfg.get("instanceUrl");
        // Trailing slashes are stripped so appending "/services/data/..." never yields a double
        // slash; a null instanceUrl is kept and ends up as the text "null" in the URL.
        if (instanceUrl != null) instanceUrl = instanceUrl.replaceAll("/+$", "");
        String apiVersion  = cfg.getOrDefault("apiVersion", "v66.0");
        String baseUrl     = instanceUrl + "/services/data/" + apiVersion;

        List<Map<String, Object>> allRecords = new ArrayList<>();
        // The SOQL text is URL-encoded once here; later pages reuse the server-supplied path as
        // is.
        String url = baseUrl + "/query?q=" + URLEncoder.encode(soql, StandardCharsets.UTF_8);

        while (url != null) {
            Map<String, Object> page = getJson(url, baseUrl);
            Object raw = page.get("records");
            if (raw instanceof List) {
                // Records are appended in page order, so the result keeps Salesforce's ordering
                // across pages.
                allRecords.addAll((List<Map<String, Object>>) raw);
            }
            // Follow pagination if more records available
            Object next = page.get("nextRecordsUrl");
            // nextRecordsUrl is a server-relative path, so it is joined to the instance root
            // rather than baseUrl; any non-string value, including a missing key, ends the loop.
            url = (next instanceof String) ? (instanceUrl + next) : null;
        }

        logger.debug("[SFDC-Client] SOQL returned {} total records", allRecords.size());
        return allRecords;
    }

    /**
     * Describe an SObject and return a list of its fields.
     *
     * @param sobjectName e.g. {@code "Contact"}, {@code "Lead"}
     * @return list of maps with keys: {@code name}, {@code label}, {@code type}
     *         and, when present, {@code relationshipName}
     */
    public List<Map<String, String>> describeObject(String sobjectName) throws Exception {
        requireSObjectName(sobjectName);
        Map<String, String> cfg = configService.loadConnection();
        String instanceUrl = cfg.get("instanceUrl");
        if (instanceUrl != null) instanceUrl = instanceUrl.replaceAll("/+$", "");
        String apiVersion  = cfg.getOrDefault("apiVersion", "v66.0");
        String url = instanceUrl + "/services/data/" + apiVersion + "/sobjects/" + sobjectName + "/describe";

        Map<String, Object> response = getJson(url, null);
        List<Map<String, String>> fields = new ArrayList<>();
        Object fieldsList = response.get("fields");
        if (fieldsList instanceof List) {
            for (Object item : (List<?>) fieldsList) {
                if (!(item instanceof Map)) continue;
                Map<String, Object> f = (Map<String, Object>) item;
                Map<String, String> fieldEntry = new HashMap<>();
                // str turns missing or JSON-null values into "", so name, label and type are
                // always present as strings.
                fieldEntry.put("name",  str(f, "name"));
                fieldEntry.put("label", str(f, "label"));
                fieldEntry.put("type",  str(f, "type"));
                // Relationship fields carry their relationship name
                if (f.containsKey("relationshipName") && f.get("relationshipName") != null) {
                    fieldEntry.put("relationshipName", str(f, "relationshipName"));
                }
                fields.add(fieldEntry);
            }
        }
        return fields;
    }

    /**
     * Test connectivity: fetch /limits endpoint.
     * @return instance URL on success; throws on failure
     */
    public String testConnection() throws Exception {
        Map<String, String> cfg = configService.loadConnection();
        String instanceUrl = cfg.get("instanceUrl");
        if (instanceUrl != null) instanceUrl = instanceUrl.replaceAll("/+$", "");
        String apiVersion  = cfg.getOrDefault("apiVersion", "v66.0");
        String url = instanceUrl + "/services/data/" + apiVersion + "/limits";
        // Any status other than 200, even after one token refresh, surfaces as a RuntimeException.
        getJson(url, null); // throws on non-200
        logger.info("[SFDC-Client] Connection test OK — instance: {}", instanceUrl);
        return instanceUrl;
    }

    // ------------------------------------------------------------------
    // Write sync (Selveno → Salesforce)
    // ------------------------------------------------------------------

    /**
     * Find the Id of an SObject by its Email field, or null when no record exists
     * or the email is null or blank.
     * <p>For a Lead, only unconverted Leads ({@code IsConverted = false}) are considered.
     * The most recently modified matching record is returned.
     */
    public String findSObjectIdByEmail(String sobjectName, String email) throws Exception {
        // A null or blank email returns null before any network call, the same as "no match".
        if (email == null || email.isBlank()) return null;
        requireSObjectName(sobjectName);

        // Backslashes are escaped before quotes; reversed, the backslash added for a quote would
        // itself be doubled. Example: O'Neil becomes O\'Neil inside the single-quoted SOQL
        // literal.
        String safe = email.replace("\\", "\\\\").replace("'", "\\'");
        String where = "Email = '" + safe + "'";
        // For Lead specifically: exclude converted records
        if ("Lead".equals(sobjectName)) {
            where += " AND IsConverted = false";
        }
        String soql = "SELECT Id FROM " + sobjectName
                + " WHERE " + where + " ORDER BY LastModifiedDate DESC LIMIT 1";
        // query runs even with LIMIT 1, so pagination is followed but at most one row comes back.
        List<Map<String, Object>> rows = query(soql);
        if (rows.isEmpty()) return null;
        Object id = rows.get(0).get("Id");
        return id == null ? null : id.toString();
    }

    /**
     * Create a record on the given SObject with the given fields. Returns the new Id.
     * Throws when Salesforce answers with a status other than 200 or 201.
     */
    public String createSObject(String sobjectName, Map<String, Object> fields) throws Exception {
        requireSObjectName(sobjectName);
        String url = dataBaseUrl() + "/sobjects/" + sobjectName;
        String body = new JSONObject(fields).toString();
        HttpResponse<String> resp = writeJson("POST", url, body);
        if (resp.statusCode() != 201 && resp.statusCode() != 200) {
            throw new RuntimeException("[SFDC-Client] Create " + sobjectName
                    + " failed HTTP " + resp.statusCode() + ": " + resp.body());
        }
        // Only the "id" field of the body is read; a body without it yields null.
        return new JSONObject(resp.body()).optString("id", null);
    }

    /** PATCH an SObject; throws when Salesforce answers with a status other than 200 or 204. */
    public void updateSObject(String sobjectName, String id, Map<String, Object> fields) throws Exception {
        requireSObjectName(sobjectName);
        // id is concatenated unchecked into the path, unlike sobjectName.
        String url = dataBaseUrl() + "/sobjects/" + sobjectName + "/" + id;
        String body = new JSONObject(fields).toString();
        HttpResponse<String> resp = writeJson("PATCH", url, body);
        if (resp.statusCode() != 204 && resp.statusCode() != 200) {
            throw new RuntimeException("[SFDC-Client] Update " + sobjectName + "/" + id
                    + " failed HTTP " + resp.statusCode() + ": " + resp.body());
        }
    }

    private HttpResponse<String> writeJson(String method, String url, String body) throws Exception {
        String token = authService.getAccessToken();
        HttpResponse<String> resp = doSend(method, url, token, body);
        // A 401 leads to one invalidate-and-retry with a fresh token; the second response is
        // returned whatever its status, so the caller does its own status check.
        if (resp.statusCode() == 401) {
            authService.invalidateToken();
            token = authService.getAccessToken();
            resp = doSend(method, url, token, body);
        }
        return resp;
    }

    private HttpResponse<String> doSend(String method, String url, String token, String body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .timeout(Duration.ofSeconds(30))
                .build();
        // Timeouts: 15 s to connect (shared client) and 30 s for each request.
        return HTTP.send(req, HttpResponse.BodyHandlers.ofString());
    }

    private String dataBaseUrl() {
        Map<String, String> cfg = configService.loadConnection();
        String instanceUrl = cfg.get("instanceUrl");
        if (instanceUrl != null) instanceUrl = instanceUrl.replaceAll("/+$", "");
        String apiVersion  = cfg.getOrDefault("apiVersion", "v66.0");
        return instanceUrl + "/services/data/" + apiVersion;
    }

    // ------------------------------------------------------------------
    // HTTP helpers
    // ------------------------------------------------------------------

    private Map<String, Object> getJson(String url, String /*unused*/ ignore) throws Exception {
        // The second argument is not read; callers pass either baseUrl or null with no effect.
        String token = authService.getAccessToken();
        HttpResponse<String> resp = doGet(url, token);

        // Token expired mid-session: invalidate and retry once
        if (resp.statusCode() == 401) {
            authService.invalidateToken();
            token = authService.getAccessToken();
            // Retried only once, so a token that is rejected again reaches the non-200 check
            // below.
            resp  = doGet(url, token);
        }

        if (resp.statusCode() != 200) {
            throw new RuntimeException("[SFDC-Client] HTTP " + resp.statusCode()
                    + " for " + url + ": " + resp.body());
        }
        // Parsing failures, including a non-object body such as a JSON array, become a
        // RuntimeException carrying the parser message.
        return parseJsonObject(resp.body());
    }

    private HttpResponse<String> doGet(String url, String token) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json")
                .GET()
                .timeout(Duration.ofSeconds(30))
                .build();
        return HTTP.send(req, HttpResponse.BodyHandlers.ofString());
    }

    /** Parse a JSON object string and recursively convert it to Map<String, Object>. */
    private Map<String, Object> parseJsonObject(String json) {
        try {
            return toMap(new JSONObject(json));
        } catch (Exception e) {
            throw new RuntimeException("[SFDC-Client] Failed to parse JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Nested objects and arrays are converted recursively so callers see only Map, List and plain
     * values.
     */
    private static Map<String, Object> toMap(JSONObject obj) {
        Map<String, Object> map = new HashMap<>();
        for (String key : obj.keySet()) {
            Object val = obj.get(key);
            if (val instanceof JSONObject) {
                map.put(key, toMap((JSONObject) val));
            } else if (val instanceof JSONArray) {
                map.put(key, toList((JSONArray) val));
            } else {
                // JSONObject.NULL is mapped to Java null so callers can test with == null and
                // instanceof checks behave.
                map.put(key, val == JSONObject.NULL ? null : val);
            }
        }
        return map;
    }

    private static List<Object> toList(JSONArray arr) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            Object val = arr.get(i);
            if      (val instanceof JSONObject) list.add(toMap((JSONObject) val));
            else if (val instanceof JSONArray)  list.add(toList((JSONArray) val));
            else list.add(val == JSONObject.NULL ? null : val);
        }
        return list;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // Missing and JSON-null values both become "", never null.
        return v == null ? "" : v.toString();
    }
}
