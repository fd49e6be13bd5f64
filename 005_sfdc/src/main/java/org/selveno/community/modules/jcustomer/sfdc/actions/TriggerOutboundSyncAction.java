/*
 * Pushes one profile to Salesforce on request. The body gives an email and an optional site key. A
 * blank email is refused with 400 before any push. Otherwise the sync service's boolean result is
 * reported as "pushed" or "skipped" along with the email, and any exception becomes {"error":
 * message} with status 500.
 */
package org.selveno.community.modules.jcustomer.sfdc.actions;

import java.io.BufferedReader;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.community.modules.jcustomer.sfdc.sync.SfdcOutboundSyncService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Body (JSON): { email, siteKey }
 * Pushes a single user to Salesforce.
 */
@Component(service = Action.class, immediate = true)
public class TriggerOutboundSyncAction extends AbstractSfdcAdminAction {

    private SfdcOutboundSyncService outboundService;

    @Reference
    public void setOutboundService(SfdcOutboundSyncService outboundService) {
        this.outboundService = outboundService;
    }

    @Override
    public String getName() {
        return "triggerOutboundSync";
    }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                               JCRSessionWrapper session, Map<String, List<String>> params, URLResolver url)
            throws Exception {
        try {
            JSONObject json = new JSONObject(readBody(req));
            // The email is trimmed first, so "  " counts as empty, and the trimmed form is what
            // gets pushed and echoed back.
            String email = json.optString("email", "").trim();
            // The default applies only when siteKey is missing or null. An explicit "" is passed
            // on unchanged.
            String siteKey = json.optString("siteKey", "mysoprahr");

            if (email.isEmpty()) {
                GetSfdcFieldsAction.write(ctx.getResponse(),
                        new JSONObject().put("error", "email is required").toString(), 400);
                // Returns right after writing the 400 so the push and the 500 branch are never
                // reached.
                return ActionResult.OK;
            }

            // A false result is reported as "skipped" with the default status, not as an error.
            boolean pushed = outboundService.pushForEmail(email, siteKey);
            GetSfdcFieldsAction.write(ctx.getResponse(),
                    new JSONObject().put("status", pushed ? "pushed" : "skipped").put("email", email).toString());
        } catch (Exception e) {
            GetSfdcFieldsAction.write(ctx.getResponse(),
                    new JSONObject().put("error", e.getMessage()).toString(), 500);
        }
        return ActionResult.OK;
    }

    /**
     * Collects the body text with line breaks removed, then closes the reader.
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
