/*
 * Saves inbound trigger settings and brings the Quartz sync job in line with them. The stored
 * settings are read first, then the new values are saved. Depending on the enabled flag and
 * whether the cron changed, the job is then rescheduled, unscheduled or left alone. Errors are
 * logged and answered as {"error": message} with status 500.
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
import org.selveno.community.modules.jcustomer.sfdc.sync.SfdcSyncJob;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Body JSON: { loginEnabled, schedulerEnabled, schedulerCron }
 * After persisting, reschedules the Quartz job so the new cron takes effect immediately.
 */
@Component(service = Action.class, immediate = true)
public class SaveTriggersAction extends AbstractSfdcAdminAction {

    private static final Logger logger = LoggerFactory.getLogger(SaveTriggersAction.class);

    private ConnectorConfigService configService;

    @Reference
    public void setConfigService(ConnectorConfigService configService) {
        this.configService = configService;
    }

    @Override
    public String getName() {
        return "saveTriggers";
    }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                               JCRSessionWrapper session, Map<String, List<String>> params, URLResolver url)
            throws Exception {
        try {
            JSONObject json = new JSONObject(readBody(req));
            Map<String, String> values = new HashMap<>();
            // Keys absent from the body are not put in the map, so later defaults treat them as
            // unchanged.
            for (String key : new String[]{"loginEnabled", "schedulerEnabled", "schedulerCron"}) {
                if (json.has(key)) values.put(key, json.getString(key));
            }

            // The old cron and state are read before saving so the change can be detected. The cron
            // falls back to "" when none is stored.
            Map<String, String> oldTriggers = configService.loadTriggers();
            String oldCron = oldTriggers.getOrDefault("schedulerCron", "");
            // Enabling a disabled scheduler again schedules the job even with the same cron.
            boolean reEnabled = values.containsKey("schedulerEnabled")
                    && "false".equalsIgnoreCase(oldTriggers.get("schedulerEnabled"));
            // Only the keys present in the body are passed. The earlier values were captured
            // above, so the comparisons below still see them.
            configService.saveTriggers(values);

            // Immediately reschedule the Quartz job with the new cron
            String newCron = values.getOrDefault("schedulerCron", oldCron);
            // An absent schedulerEnabled counts as enabled, and only "false" in any letter case
            // disables.
            boolean schedulerEnabled = !"false".equalsIgnoreCase(
                    values.getOrDefault("schedulerEnabled", "true"));

            // Example: the stored cron is "0 0 * * * ?", stored enabled is "false", and the body
            // is {"schedulerEnabled":"true"}. newCron falls back to the stored cron and reEnabled
            // is true, so rescheduleCron runs with that cron. With stored enabled already "true",
            // the crons match and reEnabled is false, so nothing happens.
            if (schedulerEnabled && (!newCron.equals(oldCron) || reEnabled)) {
                // The lookup and reschedule are not in their own try, so an exception here goes to
                // the outer catch and returns 500 even though the settings are already saved.
                SfdcSyncJob job = BundleUtils.getOsgiService(SfdcSyncJob.class, null);
                if (job != null) {
                    job.rescheduleCron(newCron);
                    logger.info("[SFDC-Triggers] Quartz rescheduled with cron: {}", newCron);
                }
            } else if (!schedulerEnabled) {
                // Unschedules on every save whose body disables the scheduler, even when it was
                // already disabled.
                SfdcSyncJob job = BundleUtils.getOsgiService(SfdcSyncJob.class, null);
                if (job != null) {
                    job.unschedule();
                    logger.info("[SFDC-Triggers] Quartz job unscheduled");
                }
            }

            GetSfdcFieldsAction.write(ctx.getResponse(), new JSONObject().put("status", "saved").toString());
        } catch (Exception e) {
            // The stack trace is logged, but only the exception message goes back to the client.
            logger.error("[SFDC-Triggers] Failed to save triggers", e);
            GetSfdcFieldsAction.write(ctx.getResponse(), new JSONObject().put("error", e.getMessage()).toString(), 500);
        }
        return ActionResult.OK;
    }

    private String readBody(HttpServletRequest req) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = req.getReader()) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }
}
