/* Stand-in of Salesforce (stubs/): its OAuth token endpoint and the REST calls the connector makes, served on this machine. */
package org.selveno.host.salesforce;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves HTTPS (certificate of {@code acme.my.salesforce.com}, in server.p12) over the records of data.json, held in
 * memory: {@code POST /services/oauth2/token} (JWT bearer flow: the assertion's RS256 signature checked against the
 * connected app's certificate, its issuer, audience, expiry and user), then, with the token issued,
 * {@code /services/data/vNN.N/}{@code query?q=} (the {@link Soql} subset, {@code nextRecordsUrl} pages),
 * {@code query/<cursor>}, {@code sobjects/<type>/describe}, {@code limits}, POST {@code sobjects/<type>} and PATCH
 * {@code sobjects/<type>/<id>}.
 */
public final class Salesforce {
    private static final String GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final Pattern DATA = Pattern.compile("/services/data/(v\\d+\\.\\d+)/(.+)");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** A refusal, sent as Salesforce's error list {@code [{"message", "errorCode"}]}. */
    private static final class Fault extends RuntimeException {
        final int status;
        final String code;

        Fault(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final JSONObject objects;
    private final PublicKey appKey;
    private final String consumerKey;
    private final String audience;
    private final Set<Object> users;
    private final int pageSize;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<JSONObject>> cursors = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 100;
    private long nextCursor = 1;
    private long requests;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "salesforce-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final HttpsServer server;

    private Salesforce(int port) throws Exception {
        JSONObject data;
        try (InputStream in = Salesforce.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        objects = data.getJSONObject("objects");
        JSONObject app = data.getJSONObject("connectedApp");
        consumerKey = app.getString("consumerKey");
        appKey = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                app.getString("certificate").getBytes(StandardCharsets.US_ASCII))).getPublicKey();
        audience = data.getString("audience");
        users = Set.copyOf(data.getJSONArray("users").toList());
        pageSize = data.getInt("pageSize");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Salesforce.class.getResourceAsStream("server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the stand-in on that loopback port. */
    public static Salesforce start(int port) throws Exception {
        return new Salesforce(port);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/services/oauth2/token") && method.equals("POST")) {
                token(ex);
                return;
            }
            Matcher m = DATA.matcher(path);
            if (!m.matches()) {
                throw new Fault(404, "NOT_FOUND", "The requested resource does not exist");
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                throw new Fault(401, "INVALID_SESSION_ID", "Session expired or invalid");
            }
            String version = m.group(1);
            String[] p = m.group(2).split("/");
            synchronized (this) {
                requests++;
                if (method.equals("GET") && p.length == 1 && p[0].equals("limits")) {
                    send(ex, 200, new JSONObject().put("DailyApiRequests", new JSONObject().put("Max", 15000).put("Remaining", 15000 - requests)));
                } else if (method.equals("GET") && p[0].equals("query") && p.length <= 2) {
                    send(ex, 200, p.length == 1 ? query(version, parameter(ex.getRequestURI().getRawQuery(), "q")) : page(version, p[1]));
                } else if (method.equals("GET") && p.length == 3 && p[0].equals("sobjects") && p[2].equals("describe")) {
                    // Only name, label and fields are returned, with the label being the type as
                    // written in the path, whereas a Salesforce describe gives the object's own
                    // label and many more properties.
                    send(ex, 200, new JSONObject().put("name", p[1]).put("label", p[1]).put("fields", object(p[1]).getJSONArray("fields")));
                } else if (method.equals("POST") && p.length == 2 && p[0].equals("sobjects")) {
                    send(ex, 201, new JSONObject().put("id", create(p[1], body(ex))).put("success", true).put("errors", new JSONArray()));
                } else if (method.equals("PATCH") && p.length == 3 && p[0].equals("sobjects")) {
                    update(p[1], p[2], body(ex));
                    ex.sendResponseHeaders(204, -1);
                } else {
                    throw new Fault(404, "NOT_FOUND", "The requested resource does not exist");
                }
            }
        } catch (Fault f) {
            send(ex, f.status, new JSONArray().put(new JSONObject().put("message", f.getMessage()).put("errorCode", f.code)));
        } catch (RuntimeException e) {
            // Every other runtime failure, including an unparsable request body, is answered with
            // MALFORMED_QUERY, whereas Salesforce reports a bad JSON body as JSON_PARSER_ERROR.
            send(ex, 400, new JSONArray().put(new JSONObject().put("message", String.valueOf(e.getMessage())).put("errorCode", "MALFORMED_QUERY")));
        } finally {
            ex.close();
        }
    }

    /** The JWT bearer flow: a token for a well-signed, unexpired assertion of the connected app for a user it knows. */
    private void token(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String refusal;
        if (!GRANT.equals(parameter(body, "grant_type"))) {
            send(ex, 400, new JSONObject().put("error", "unsupported_grant_type").put("error_description", "grant type not supported"));
            return;
        }
        try {
            String[] jwt = String.valueOf(parameter(body, "assertion")).split("\\.");
            Base64.Decoder b64 = Base64.getUrlDecoder();
            JSONObject header = new JSONObject(new String(b64.decode(jwt[0]), StandardCharsets.UTF_8));
            JSONObject claims = new JSONObject(new String(b64.decode(jwt[1]), StandardCharsets.UTF_8));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(appKey);
            signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            refusal = !"RS256".equals(header.optString("alg")) || !signature.verify(b64.decode(jwt[2])) ? "invalid assertion"
                    : !consumerKey.equals(claims.optString("iss")) ? "invalid client identifier"
                    : !audience.equals(claims.optString("aud")) ? "audience is invalid"
                    : claims.optLong("exp") < Instant.now().getEpochSecond() ? "expired assertion"
                    : !users.contains(claims.optString("sub")) ? "user hasn't approved this consumer" : null;
        } catch (Exception e) {
            refusal = "invalid assertion";
        }
        if (refusal != null) {
            send(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", refusal));
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = "00D000000000001!" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.add(token);
        // instance_url repeats the request's Host header, where Salesforce gives the org's own
        // domain.
        send(ex, 200, new JSONObject().put("access_token", token).put("scope", "api").put("token_type", "Bearer")
                .put("instance_url", "https://" + ex.getRequestHeaders().getFirst("Host"))
                .put("issued_at", String.valueOf(System.currentTimeMillis())));
    }

    private JSONObject query(String version, String soql) {
        Soql q = Soql.parse(soql == null ? "" : soql);
        String type = canonicalObject(q.object);
        List<JSONObject> rows = new ArrayList<>();
        for (Object r : object(type).getJSONArray("records")) {
            JSONObject record = (JSONObject) r;
            if (q.matches(f -> value(type, record, f))) {
                rows.add(record);
            }
        }
        if (q.orderBy != null) {
            // Values are compared as text, so a number 10 sorts before 9, whereas Salesforce
            // orders numeric fields by value.
            Comparator<JSONObject> order = Comparator.comparing(r -> String.valueOf(value(type, r, q.orderBy)));
            rows.sort(q.descending ? order.reversed() : order);
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject record : rows.subList(0, Math.min(q.limit, rows.size()))) {
            JSONObject row = new JSONObject().put("attributes", attributes(version, type, record));
            for (String f : q.fields) {
                int dot = f.indexOf('.');
                if (dot < 0) {
                    row.put(field(type, f), record.opt(field(type, f)) == null ? JSONObject.NULL : record.get(field(type, f)));
                    continue;
                }
                JSONObject reference = reference(type, f.substring(0, dot));
                String target = reference.getJSONArray("referenceTo").getString(0);
                JSONObject related = find(target, record.optString(reference.getString("name"), null));
                String name = reference.getString("relationshipName");
                if (related == null) {
                    row.put(name, JSONObject.NULL);
                    field(target, f.substring(dot + 1));
                } else {
                    JSONObject nested = row.optJSONObject(name) != null ? row.getJSONObject(name)
                            : new JSONObject().put("attributes", attributes(version, target, related));
                    String rf = field(target, f.substring(dot + 1));
                    row.put(name, nested.put(rf, related.opt(rf) == null ? JSONObject.NULL : related.get(rf)));
                }
            }
            out.add(row);
        }
        String cursor = "01g" + nextCursor++;
        cursors.put(cursor, out);
        return page(version, cursor + "-0");
    }

    /** One page of a query's rows; {@code nextRecordsUrl} names the next one while rows remain. */
    private JSONObject page(String version, String locator) {
        int dash = locator.lastIndexOf('-');
        List<JSONObject> rows = dash < 0 ? null : cursors.get(locator.substring(0, dash));
        if (rows == null) {
            throw new Fault(400, "INVALID_QUERY_LOCATOR", "invalid query locator");
        }
        int from = Integer.parseInt(locator.substring(dash + 1));
        int to = Math.min(rows.size(), from + pageSize);
        JSONObject page = new JSONObject().put("totalSize", rows.size()).put("done", to >= rows.size())
                .put("records", new JSONArray(rows.subList(from, to)));
        if (to < rows.size()) {
            page.put("nextRecordsUrl", "/services/data/" + version + "/query/" + locator.substring(0, dash) + "-" + to);
        } else {
            cursors.remove(locator.substring(0, dash));
        }
        return page;
    }

    private String create(String type, JSONObject values) {
        type = canonicalObject(type);
        JSONObject record = new JSONObject();
        for (Object f : object(type).getJSONArray("fields")) {
            if (((JSONObject) f).has("defaultValue")) {
                record.put(((JSONObject) f).getString("name"), ((JSONObject) f).get("defaultValue"));
            }
        }
        write(type, record, values);
        List<String> missing = new ArrayList<>();
        for (Object f : object(type).getJSONArray("fields")) {
            String name = ((JSONObject) f).getString("name");
            if (!((JSONObject) f).optBoolean("nillable", true) && !name.equals("Id") && record.optString(name).isBlank()) {
                missing.add(name);
            }
        }
        if (!missing.isEmpty()) {
            throw new Fault(400, "REQUIRED_FIELD_MISSING", "Required fields are missing: " + missing);
        }
        // The last three characters are always AAA, not the case checksum Salesforce derives from
        // the first fifteen characters.
        String id = object(type).getString("prefix") + String.format("%012dAAA", nextId++);
        object(type).getJSONArray("records").put(record.put("Id", id));
        return id;
    }

    private void update(String type, String id, JSONObject values) {
        JSONObject record = find(canonicalObject(type), id);
        if (record == null) {
            throw new Fault(404, "NOT_FOUND", "The requested resource does not exist");
        }
        write(canonicalObject(type), record, values);
    }

    private void write(String type, JSONObject record, JSONObject values) {
        for (String key : values.keySet()) {
            String f = field(type, key);
            // Only Id and LastModifiedDate are refused, whereas Salesforce also refuses other
            // fields that are not createable or updateable, such as CreatedDate.
            if (f.equals("Id") || f.equals("LastModifiedDate")) {
                throw new Fault(400, "INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + f);
            }
            record.put(f, values.get(key));
        }
        record.put("LastModifiedDate", STAMP.format(Instant.now()));
    }

    /** A field's value on a record: {@code Name}, or {@code Relationship.Name} through a reference. */
    private Object value(String type, JSONObject record, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = record.opt(field(type, path));
            return v == JSONObject.NULL ? null : v;
        }
        JSONObject reference = reference(type, path.substring(0, dot));
        String target = reference.getJSONArray("referenceTo").getString(0);
        JSONObject related = find(target, record.optString(reference.getString("name"), null));
        return related == null ? null : value(target, related, path.substring(dot + 1));
    }

    private JSONObject object(String type) {
        JSONObject o = objects.optJSONObject(type);
        if (o == null) {
            throw new Fault(404, "NOT_FOUND", "The requested resource does not exist");
        }
        return o;
    }

    private String canonicalObject(String type) {
        for (String name : objects.keySet()) {
            if (name.equalsIgnoreCase(type)) {
                return name;
            }
        }
        throw new Fault(400, "INVALID_TYPE", "sObject type '" + type + "' is not supported.");
    }

    /** The field's name as declared (SOQL names ignore case), or INVALID_FIELD. */
    private String field(String type, String name) {
        for (Object f : object(type).getJSONArray("fields")) {
            if (((JSONObject) f).getString("name").equalsIgnoreCase(name)) {
                return ((JSONObject) f).getString("name");
            }
        }
        throw new Fault(400, "INVALID_FIELD", "No such column '" + name + "' on entity '" + type + "'");
    }

    private JSONObject reference(String type, String relationship) {
        for (Object f : object(type).getJSONArray("fields")) {
            if (relationship.equalsIgnoreCase(((JSONObject) f).optString("relationshipName"))) {
                return (JSONObject) f;
            }
        }
        throw new Fault(400, "INVALID_FIELD", "Didn't understand relationship '" + relationship + "' on entity '" + type + "'");
    }

    private JSONObject find(String type, String id) {
        for (Object r : object(type).getJSONArray("records")) {
            if (id != null && id.equals(((JSONObject) r).optString("Id"))) {
                return (JSONObject) r;
            }
        }
        return null;
    }

    private static JSONObject attributes(String version, String type, JSONObject record) {
        return new JSONObject().put("type", type).put("url", "/services/data/" + version + "/sobjects/" + type + "/" + record.optString("Id"));
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A parameter of a URL-encoded query or form, null when absent. */
    private static String parameter(String encoded, String name) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values.get(name);
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
