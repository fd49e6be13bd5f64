/*
 * Saves the inbound field mapping for one Salesforce object. The JSON body is parsed and each
 * element of "mappings" becomes a string map holding sfField, jcProperty and, when given,
 * required. The resulting list goes to configService.saveMapping under the sfObject name. Parse or
 * save errors are answered as {"error": message} with status 500.
 */
package org.selveno.community.modules.jcustomer.sfdc.actions;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.community.modules.jcustomer.sfdc.config.ConnectorConfigService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Persists the inbound (Salesforce field -> JCR property) field mapping.
 * Body JSON: { sfObject, mappings: [{ sfField, jcProperty, required? }] }
 */
@Component(service = Action.class, immediate = true)
public class SaveMappingAction extends AbstractSfdcAdminAction {

    private ConnectorConfigService configService;

    @Reference
    public void setConfigService(ConnectorConfigService configService) {
        this.configService = configService;
    }

    @Override
    public String getName() {
        return "saveMapping";
    }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                               JCRSessionWrapper session, Map<String, List<String>> params, URLResolver url)
            throws Exception {
        try {
            JSONObject json = new JSONObject(readBody(req));
            // getString and getJSONArray throw when their key is missing, so a body without
            // sfObject or mappings ends in the 500 branch and nothing is saved.
            String sfObject = json.getString("sfObject");
            JSONArray arr = json.getJSONArray("mappings");

            // An empty mappings array still reaches saveMapping, as an empty list.
            List<Map<String, String>> mappings = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.getJSONObject(i);
                Map<String, String> entry = new HashMap<>();
                // optString yields "" for a missing key, so every entry holds both field names,
                // possibly empty.
                entry.put("sfField", m.optString("sfField"));
                entry.put("jcProperty", m.optString("jcProperty"));
                // required is copied as text, so a JSON true is stored as "true". When it is
                // absent, the key is left out of the entry.
                if (m.has("required")) entry.put("required", m.optString("required"));
                mappings.add(entry);
            }
            configService.saveMapping(sfObject, mappings);
            GetSfdcFieldsAction.write(ctx.getResponse(), new JSONObject().put("status", "ok").toString());
        } catch (Exception e) {
            GetSfdcFieldsAction.write(ctx.getResponse(), new JSONObject().put("error", e.getMessage()).toString(), 500);
        }
        return ActionResult.OK;
    }

    /**
     * Concatenates the body's lines without line breaks, which does not change how the JSON
     * parses.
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
