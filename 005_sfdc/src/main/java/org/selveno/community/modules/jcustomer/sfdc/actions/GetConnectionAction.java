/*
 * Serves the admin UI the saved connection settings as one flat JSON object built from
 * ConnectorConfigService.loadConnection(), only after the inherited doExecute has passed the
 * administrator and same-origin checks; the private key itself is reduced to a boolean.
 */
package org.selveno.community.modules.jcustomer.sfdc.actions;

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
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/** Returns the stored SFDC connection config (clientId, instanceUrl, etc. — never the private key). */
@Component(service = Action.class, immediate = true)
public class GetConnectionAction extends AbstractSfdcAdminAction {

    /**
     * Set by the OSGi runtime through the bind method below before the component is activated, so
     * it is populated when doAuthorizedExecute runs.
     */
    private ConnectorConfigService configService;

    @Reference
    public void setConfigService(ConnectorConfigService configService) {
        this.configService = configService;
    }

    /**
     * Name the action is dispatched under; the base class also puts it in its rejection log lines.
     */
    @Override
    public String getName() { return "getConnection"; }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                               JCRSessionWrapper session,
                                               Map<String, List<String>> params, URLResolver url) throws Exception {
        Map<String, String> conn = configService.loadConnection();
        // Only whitelisted keys are sent to the browser; the private key is reported as a flag only

        JSONObject response = new JSONObject();
        for (String key : new String[]{"instanceUrl", "clientId", "sfUsername", "apiVersion", "enabled"}){
            // A missing key becomes an empty string, e.g. a config without apiVersion yields
            // "apiVersion":"". Values are copied as strings, so enabled is sent as "true" rather
            // than a JSON boolean.
            response.put(key, conn.getOrDefault(key, ""));
        }
        // A key holding only whitespace counts as not stored, so "   " reports false.
        response.put("privateKeyStored", conn.containsKey("privateKey") && !conn.get("privateKey").isBlank());
        GetSfdcFieldsAction.write(ctx.getResponse(), response.toString());
        return ActionResult.OK;
    }
}
