/*
 * Stores Salesforce connection settings posted as JSON. The body is read whole and only six known
 * keys are copied into a string map. The instance URL is checked before anything is saved, and
 * after the save the auth service drops its cached token so the next call signs in with the new
 * settings. Any failure, including a rejected URL, is written back as {"error": message} with
 * status 500, while the action itself still returns OK.
 */
package org.selveno.community.modules.jcustomer.sfdc.actions;

import java.io.BufferedReader;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.community.modules.jcustomer.sfdc.auth.SfdcAuthService;
import org.selveno.community.modules.jcustomer.sfdc.config.ConnectorConfigService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Body JSON: { instanceUrl, clientId, sfUsername, privateKey, apiVersion, enabled }
 * Saves the connection settings.
 */
@Component(service = Action.class, immediate = true)
public class SaveConnectionAction extends AbstractSfdcAdminAction {

    private ConnectorConfigService configService;
    private SfdcAuthService authService;

    @Reference
    public void setConfigService(ConnectorConfigService configService) {
        this.configService = configService;
    }

    @Reference
    public void setAuthService(SfdcAuthService authService) {
        this.authService = authService;
    }

    @Override
    public String getName() {
        return "saveConnection";
    }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                               JCRSessionWrapper session, Map<String, List<String>> params, URLResolver url)
            throws Exception {
        try {
            JSONObject json = new JSONObject(readBody(req));
            Map<String, String> values = new HashMap<>();
            // Keys outside this list are ignored. A listed key missing from the body is simply
            // absent from the map, so saveConnection decides what happens to values that were not
            // sent.
            for (String key : new String[]{"instanceUrl", "clientId", "sfUsername", "privateKey", "apiVersion", "enabled"}) {
                if (json.has(key)) values.put(key, json.getString(key));
            }
            // Salesforce instance URLs must be HTTPS and on a Salesforce domain
            validateInstanceUrl(values.get("instanceUrl"));
            // Validation runs first, so a bad URL throws into the catch below and neither the save
            // nor the token invalidation happens.
            configService.saveConnection(values);
            // Invalidate any cached token so the next API call re-authenticates
            authService.invalidateToken();
            GetSfdcFieldsAction.write(ctx.getResponse(), new JSONObject().put("status", "saved").toString());
        } catch (Exception e) {
            GetSfdcFieldsAction.write(ctx.getResponse(), new JSONObject().put("error", e.getMessage()).toString(), 500);
        }
        return ActionResult.OK;
    }

    /**
     * Reject any instanceUrl that is missing, not HTTPS or not on a Salesforce domain.
     */
    static void validateInstanceUrl(String instanceUrl) {
        if (instanceUrl != null && !instanceUrl.isBlank()) {
            URI uri;
            try {
                // URI.create throws on malformed syntax, and the exception is replaced so the
                // client sees a fixed message instead of the parser's.
                uri = URI.create(instanceUrl.trim());
            } catch (Exception e) {
                throw new IllegalArgumentException("instanceUrl is not a valid URL");
            }
            if (!"https".equalsIgnoreCase(uri.getScheme())) {
                throw new IllegalArgumentException("instanceUrl must use https");
            }
            // getHost is null for forms with no authority such as "https:foo", which the scheme
            // check alone would accept.
            String host = uri.getHost();
            if (host == null) {
                throw new IllegalArgumentException("instanceUrl has no host");
            }
            host = host.toLowerCase();
            // Each suffix includes the leading dot, so a host like "notsalesforce.com" is refused,
            // while the bare domain is allowed by the exact match.
            boolean allowed = host.equals("salesforce.com") || host.endsWith(".salesforce.com")
                    || host.endsWith(".force.com");
            if (!allowed) {
                throw new IllegalArgumentException("instanceUrl host '" + host + "' is not a Salesforce domain");
            }
            return;
        }
        throw new IllegalArgumentException("instanceUrl is required");
    }

    /**
     * Joins the body's lines with the line breaks removed, which leaves valid JSON parsable
     * because raw line breaks can only be whitespace between tokens. Try-with-resources closes the
     * reader.
     */
    private String readBody(HttpServletRequest req) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = req.getReader()) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }
}
