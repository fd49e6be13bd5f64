package org.selveno.community.modules.jcustomer.sfdc.actions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the list of jCustomer profile properties available on the remote instance.
 *
 * Primary source: live GET {jcustomer.url}/cxs/profiles/properties/targets/profiles
 * (authenticated with the jcustomer.* credentials of the connector's ConfigAdmin configuration).
 * When the call succeeds, every property returned by jCustomer is offered for
 * mapping in addition to the hardcoded list.
 *
 * Fallback: if jCustomer is unreachable / not configured / error, we serve the
 * hardcoded catalogue so the admin still sees the standard properties offline.
 */
@Component(service = Action.class, immediate = true,
           configurationPid = "org.selveno.community.jcustomer.sfdc")
public class GetJcPropertiesAction extends AbstractSfdcAdminAction {

    private static final Logger logger = LoggerFactory.getLogger(GetJcPropertiesAction.class);

    /**
     * Standard jCustomer profile properties used as fallback when the remote
     * API is unreachable.
     */
    private static final String[][] FALLBACK_PROPERTIES = {
        {"email",        "email",   "false"},
        {"firstName",    "string",  "false"},
        {"lastName",     "string",  "false"},
        {"company",      "string",  "false"},
        {"jobTitle",     "string",  "false"},
        {"phoneNumber",  "string",  "false"},
        {"city",         "string",  "false"},
        {"countryName",  "string",  "false"},
        {"zipCode",      "string",  "false"},
        {"gender",       "string",  "false"},
        {"birthDate",    "date",    "false"},
        {"nationality",  "string",  "false"},
        {"nbOfVisits",   "integer", "false"},
        {"firstVisit",   "date",    "false"},
        {"lastVisit",    "date",    "false"},
        // SFDC cross-reference identifiers
        {"SFDC_ContactId",  "string", "false"},
        {"SFDC_AccountId",  "string", "false"},
        // Portal-specific custom properties
        {"MySopraHR_Solution",                 "string", "false"},
        {"MySopraHR_Version",                  "string", "false"},
        {"MySopraHR_Mode_Exploitation",        "string", "false"},
        {"MySopraHR_Modele",                   "string", "false"},
        {"MySopraHR_Pays",                     "string", "false"},
        {"MySopraHR_Conventions_Collectives",  "string", "false"},
        {"MySopraHR_Persona",                  "string", "false"},
        {"MySopraHR_Role",                     "string", "false"},
        {"MySopraHR_Type_Compte",              "string", "false"},
        {"MySopraHR_Department",               "string", "false"},
        {"MySopraHR_Title",                    "string", "false"},
        {"MySopraHR_Produits_Services",        "string", "false"},
        {"MySopraHR_NotifEnabled",             "boolean","false"},
        {"MySopraHR_NotifFrequency",           "string", "false"},
        {"MySopraHR_NotifCategories",          "string", "true"}
    };

    /**
     * With the OSGi metatype naming rule, the underscores map to the dotted property names, for
     * example jcustomer_url becomes jcustomer.url.
     */
    @interface Config {
        String jcustomer_url() default "";
        String jcustomer_username() default "";
        String jcustomer_password() default "";
    }

    private String jcUrl;
    private String jcAuth; // pre-computed Basic Auth token

    @Activate
    public void activate(Config config) {
        jcUrl = config.jcustomer_url() == null ? "" : config.jcustomer_url().replaceAll("/+$", "");
        String user = config.jcustomer_username();
        String pass = config.jcustomer_password();
        // Live fetching is turned off unless the URL, username and password are all non-blank. A
        // null jcAuth is the marker for this.
        if (jcUrl.isBlank() || user == null || user.isBlank() || pass == null || pass.isBlank()) {
            jcAuth = null;
            logger.warn("[SFDC-Action] jCustomer URL/credentials not configured " +
                        "(org.selveno.community.jcustomer.sfdc) — live property listing " +
                        "disabled, using fallback list only");
            return;
        }
        // This is the Basic Auth token for "user:pass", encoded as UTF-8 and then Base64. It is
        // computed once at activation, so credential changes take effect only when the component
        // is activated again.
        jcAuth = Base64.getEncoder()
                .encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() { return "getJcProperties"; }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                               JCRSessionWrapper session,
                                               Map<String, List<String>> params, URLResolver url) throws Exception {
        JSONArray result = new JSONArray();

        // Always include the fallback catalogue so admins see key properties
        // even if the remote API call fails for any reason.
        addFallback(result);

        // When live fetching is not configured, the response is the fallback catalogue only.
        if (jcAuth == null || jcUrl.isBlank()) {
            GetSfdcFieldsAction.write(ctx.getResponse(), result.toString());
            return ActionResult.OK;
        }

        HttpURLConnection conn = null;
        try {
            // jCustomer path is /cxs/profiles/properties/targets/profiles
            URL endpoint = new URL(jcUrl + "/cxs/profiles/properties/targets/profiles");
            conn = (HttpURLConnection) endpoint.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Basic " + jcAuth);
            conn.setRequestProperty("Accept", "application/json");
            // Tell caches/proxies to bypass any stale copy
            conn.setRequestProperty("Cache-Control", "no-cache, no-store");
            conn.setRequestProperty("Pragma", "no-cache");
            // The timeouts are 10 s to connect and 15 s to read, so an unreachable jCustomer
            // delays the admin page by at most about 25 s before the fallback is returned.
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setUseCaches(false);

            int status = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, is logged and answered with
            // the fallback list only.
            if (status == 200) {
                String body;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    // The lines are joined with no separator. This is harmless for JSON, because
                    // newlines are only whitespace between tokens.
                    body = reader.lines().collect(Collectors.joining());
                }
                // Response is a JSON array of property descriptors:
                //   [{ metadata:{id,...}, type, multivalued, ... }, ...]
                JSONArray live = new JSONArray(body);
                // Live ids that match a fallback id are skipped, so each fallback entry keeps its
                // hardcoded type and multivalued flag.
                Set<String> seen = new HashSet<>();

                // Fallback entries are already in the result; skip their ids
                for (int i = 0; i < result.length(); i++) {
                    seen.add(result.getJSONObject(i).getString("id"));
                }

                int added = 0;
                for (int i = 0; i < live.length(); i++) {
                    JSONObject prop = live.getJSONObject(i);
                    JSONObject meta = prop.optJSONObject("metadata");
                    // A descriptor without metadata or without a non-blank id is dropped. A type
                    // that is absent defaults to "string", and an absent multivalued flag defaults
                    // to false.
                    if (meta == null) continue;
                    String id = meta.optString("id", "");
                    if (id.isBlank() || seen.contains(id)) continue;

                    // The ID is kept exactly as returned by jCustomer, used as both id and name.
                    JSONObject out = new JSONObject()
                            .put("id", id)
                            .put("name", id)
                            .put("type", prop.optString("type", "string"))
                            .put("multivalued", prop.optBoolean("multivalued", false));
                    result.put(out);
                    seen.add(id);
                    added++;
                }
                // result.length() - added equals the fallback count, because nothing is removed
                // from the result.
                logger.info("[SFDC-Action] Loaded {} live + {} fallback jCustomer properties",
                        added, result.length() - added);
            } else {
                logger.warn("[SFDC-Action] jCustomer GET /properties returned HTTP {} — using fallback only", status);
            }
            // In every case the response is written after the catch, so a live-fetch failure never
            // fails the action.
        } catch (Exception e) {
            logger.warn("[SFDC-Action] Could not load jCustomer properties live: {} — using fallback only", e.getMessage());
        } finally {
            // Disconnected on failure too, so the connection is released at once.
            if (conn != null) conn.disconnect();
        }

        GetSfdcFieldsAction.write(ctx.getResponse(), result.toString());
        return ActionResult.OK;
    }

    private void addFallback(JSONArray result) throws Exception {
        // Each row is {id, type, multivalued}. The id is also used as the display name, which
        // matches how live entries are built.
        for (String[] p : FALLBACK_PROPERTIES) {
            result.put(new JSONObject()
                    .put("id", p[0])
                    .put("name", p[0])
                    .put("type", p[1])
                    .put("multivalued", Boolean.parseBoolean(p[2])));
        }
    }
}
