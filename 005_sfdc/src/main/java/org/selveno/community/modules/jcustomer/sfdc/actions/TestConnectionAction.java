/*
 * Checks the Salesforce connection by calling the API client and reports the outcome as JSON: the
 * instance URL on success and the error message on failure.
 */
package org.selveno.community.modules.jcustomer.sfdc.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.community.modules.jcustomer.sfdc.client.SfdcApiClient;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Tests the Salesforce connection.
 * Returns { "ok": true, "instanceUrl": "..." } on success, { "ok": false, "error": "..." } otherwise.
 */
@Component(service = Action.class, immediate = true)
public class TestConnectionAction extends AbstractSfdcAdminAction {

    private SfdcApiClient apiClient;

    @Reference
    public void setApiClient(SfdcApiClient apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    public String getName() {
        return "testConnection";
    }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                               JCRSessionWrapper session, Map<String, List<String>> params, URLResolver url)
            throws Exception {
        try {
            // testConnection either returns the instance URL or throws, and the exception is the
            // only failure signal.
            String instanceUrl = apiClient.testConnection();
            GetSfdcFieldsAction.write(ctx.getResponse(),
                    new JSONObject().put("ok", true).put("instanceUrl", instanceUrl).toString());
        } catch (Exception e) {
            // Failures are sent with status 200, so the client must read the ok flag rather than
            // the HTTP status to tell success from failure.
            GetSfdcFieldsAction.write(ctx.getResponse(),
                    new JSONObject().put("ok", false).put("error", e.getMessage()).toString(), 200);
        }
        return ActionResult.OK;
    }
}
