/*
 * Saves outbound sync settings, then asks the reconcile job, if one is registered, to reschedule
 * itself. Six known keys are copied from the body as text. The save must succeed before
 * rescheduling starts. A rescheduling failure is swallowed so the client still sees "saved", while
 * parse or save errors become {"error": message} with status 500.
 */
package org.selveno.community.modules.jcustomer.sfdc.actions;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.community.modules.jcustomer.sfdc.config.ConnectorConfigService;
import org.selveno.community.modules.jcustomer.sfdc.sync.SfdcOutboundReconcileJob;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Body JSON: { enabled, onProfileUpdate, onFormSubmission, outboundObject, reconcileEnabled, reconcileCron }
 */
@Component(service = Action.class, immediate = true)
public class SaveOutboundTriggersAction extends AbstractSfdcAdminAction {

    private ConnectorConfigService configService;

    @Reference
    public void setConfigService(ConnectorConfigService configService) {
        this.configService = configService;
    }

    @Override
    public String getName() {
        return "saveOutboundTriggers";
    }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                               JCRSessionWrapper session, Map<String, List<String>> params, URLResolver url)
            throws Exception {
        try {
            JSONObject json = new JSONObject(readBody(req));
            Map<String, String> values = new HashMap<>();
            for (String key : new String[]{"enabled", "onProfileUpdate", "onFormSubmission", "outboundObject",
                    "reconcileEnabled", "reconcileCron"}) {
                if (json.has(key)) {
                    // get(key).toString() accepts any JSON type, so true, 15 and a cron string are
                    // all stored as text ("true", "15", and so on). Unlike getString, it does not
                    // fail on booleans or numbers.
                    values.put(key, json.get(key).toString());
                }
            }
            // This must come before the reschedule so the job picks up the new settings.
            configService.saveOutboundTriggers(values);
            // Reschedule the Quartz reconcile job so cron changes take effect immediately
            try {
                // The reschedule runs after every save, whether or not the cron or enabled flag
                // changed. A null service lookup skips it.
                SfdcOutboundReconcileJob job = BundleUtils.getOsgiService(SfdcOutboundReconcileJob.class, null);
                if (job != null) {
                    job.reschedule();
                }
            } catch (Exception e) {
                // Rescheduling is best-effort; the settings are already saved
            }
            GetSfdcFieldsAction.write(ctx.getResponse(), new JSONObject().put("status", "saved").toString());
        } catch (Exception e) {
            GetSfdcFieldsAction.write(ctx.getResponse(), new JSONObject().put("error", e.getMessage()).toString(), 500);
        }
        return ActionResult.OK;
    }

    /**
     * Reads the whole request body, removing line breaks, and closes the reader.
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
