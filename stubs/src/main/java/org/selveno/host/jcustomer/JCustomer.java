/* Stand-in of jCustomer (stubs/): the /cxs calls the connector makes, served on this machine over the profiles it holds. */
package org.selveno.host.jcustomer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP behind Basic sign-in (the users of data.json), over the profiles and events of data.json held in memory:
 * {@code POST /cxs/profiles/search} and {@code POST /cxs/events/search} (conditions {@code booleanCondition},
 * {@code profilePropertyCondition}, {@code eventPropertyCondition}, {@code eventTypeCondition}; operators equals,
 * notEquals, exists, missing, greaterThan, lessThan; {@code offset}, {@code limit}, {@code sortby}),
 * {@code POST /cxs/eventcollector} (keeps each event; an event's {@code properties.update} map of
 * {@code "properties.<name>": value} is applied to its profile, as a rule of the site would), and
 * {@code GET /cxs/profiles/properties/targets/profiles} (the profile property types).
 */
public final class JCustomer {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final JSONObject data;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "jcustomer-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer server;

    private JCustomer(int port) throws IOException {
        try (InputStream in = JCustomer.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cxs/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the stand-in on that loopback port. */
    public static JCustomer start(int port) throws IOException {
        return new JCustomer(port);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!signedIn(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cxs\"");
                send(ex, 401, new JSONObject().put("message", "Unauthorized"));
                return;
            }
            String path = ex.getRequestURI().getPath();
            boolean post = ex.getRequestMethod().equals("POST");
            JSONObject body = post ? new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            synchronized (this) {
                if (post && path.equals("/cxs/profiles/search")) {
                    send(ex, 200, search(data.getJSONArray("profiles"), body));
                } else if (post && path.equals("/cxs/events/search")) {
                    send(ex, 200, search(data.getJSONArray("events"), body));
                } else if (post && path.equals("/cxs/eventcollector")) {
                    send(ex, 200, new JSONObject().put("updated", collect(body)));
                } else if (!post && path.equals("/cxs/profiles/properties/targets/profiles")) {
                    send(ex, 200, data.getJSONArray("propertyTypes"));
                } else {
                    send(ex, 404, new JSONObject().put("message", "Not found"));
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, new JSONObject().put("message", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private boolean signedIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon > 0 && pair.substring(colon + 1).equals(data.getJSONObject("users").optString(pair.substring(0, colon), null));
    }

    private JSONObject search(JSONArray items, JSONObject query) {
        List<JSONObject> found = new ArrayList<>();
        for (Object item : items) {
            if (!query.has("condition") || matches((JSONObject) item, query.getJSONObject("condition"))) {
                found.add((JSONObject) item);
            }
        }
        String sortBy = query.optString("sortby", "");
        if (!sortBy.isEmpty()) {
            Comparator<JSONObject> order = Comparator.comparing(i -> String.valueOf(value(i, sortBy.split(":")[0])));
            found.sort(sortBy.endsWith(":desc") ? order.reversed() : order);
        }
        int offset = Math.min(query.optInt("offset", 0), found.size());
        int limit = query.optInt("limit", 10);
        List<JSONObject> page = found.subList(offset, limit < 0 ? found.size() : Math.min(found.size(), offset + limit));
        return new JSONObject().put("list", new JSONArray(page)).put("offset", offset).put("pageSize", limit).put("totalSize", found.size());
    }

    private boolean matches(JSONObject item, JSONObject condition) {
        JSONObject p = condition.getJSONObject("parameterValues");
        switch (condition.getString("type")) {
            case "booleanCondition" -> {
                boolean and = !"or".equals(p.optString("operator"));
                for (Object sub : p.getJSONArray("subConditions")) {
                    if (matches(item, (JSONObject) sub) != and) {
                        return !and;
                    }
                }
                return and;
            }
            case "eventTypeCondition" -> {
                return p.getString("eventTypeId").equals(item.optString("eventType"));
            }
            case "profilePropertyCondition", "eventPropertyCondition" -> {
                return compare(value(item, p.getString("propertyName")), p);
            }
            // Condition types other than these four fail the request with status 400 in this stub,
            // while jCustomer also evaluates others, such as sessionPropertyCondition and
            // pastEventCondition.
            default -> throw new IllegalArgumentException("Unsupported condition type " + condition.getString("type"));
        }
    }

    private static boolean compare(Object actual, JSONObject p) {
        String op = p.getString("comparisonOperator");
        if (op.equals("exists") || op.equals("missing")) {
            return (actual != null) == op.equals("exists");
        }
        Object expected = p.has("propertyValueDate") ? p.get("propertyValueDate") : p.opt("propertyValue");
        boolean equal = actual instanceof JSONArray list ? list.toList().contains(expected)
                : actual != null && expected != null && actual.toString().equals(expected.toString());
        return switch (op) {
            case "equals" -> equal;
            case "notEquals" -> !equal;
            case "greaterThan", "lessThan" -> {
                if (actual == null || expected == null) {
                    yield false;
                }
                int cmp = p.has("propertyValueDate") ? Instant.parse(actual.toString()).compareTo(Instant.parse(expected.toString()))
                        : Double.compare(Double.parseDouble(actual.toString()), Double.parseDouble(expected.toString()));
                yield op.equals("greaterThan") ? cmp > 0 : cmp < 0;
            }
            // Operators other than these six fail the request with status 400 in this stub, while
            // jCustomer also accepts others, such as contains and between.
            default -> throw new IllegalArgumentException("Unsupported comparison operator " + op);
        };
    }

    /** A dotted property of an item ({@code itemId}, {@code properties.email}, {@code systemProperties.lastUpdated}), or null. */
    private static Object value(JSONObject item, String name) {
        Object v = item;
        for (String part : name.split("\\.")) {
            v = v instanceof JSONObject o ? o.opt(part) : null;
        }
        return v == JSONObject.NULL ? null : v;
    }

    /** Keeps the events; applies their update maps to the profile; the number of profiles changed. */
    private int collect(JSONObject body) {
        int updated = 0;
        String now = STAMP.format(Instant.now());
        for (Object e : body.getJSONArray("events")) {
            JSONObject event = (JSONObject) e;
            String profileId = event.optString("profileId", body.optString("profileId"));
            data.getJSONArray("events").put(new JSONObject(event.toMap()).put("itemId", UUID.randomUUID().toString())
                    .put("profileId", profileId).put("timeStamp", now));
            JSONObject update = event.optJSONObject("properties") == null ? null : event.getJSONObject("properties").optJSONObject("update");
            JSONObject profile = null;
            for (Object p : data.getJSONArray("profiles")) {
                if (((JSONObject) p).getString("itemId").equals(profileId)) {
                    profile = (JSONObject) p;
                }
            }
            if (update == null || profile == null) {
                continue;
            }
            for (String key : update.keySet()) {
                int dot = key.indexOf('.');
                String section = dot < 0 ? "properties" : key.substring(0, dot);
                if (!section.equals("properties") && !section.equals("systemProperties")) {
                    throw new IllegalArgumentException("Cannot update " + key);
                }
                profile.getJSONObject(section).put(key.substring(dot + 1), update.get(key));
            }
            profile.getJSONObject("systemProperties").put("lastUpdated", now);
            updated++;
        }
        return updated;
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
