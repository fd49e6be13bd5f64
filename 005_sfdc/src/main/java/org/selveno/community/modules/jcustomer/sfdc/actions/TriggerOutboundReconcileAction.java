/*
 * Starts a full outbound reconcile on a new background thread and replies "started" at once,
 * without waiting for it or reporting its outcome. The site key and delta buffer come from the
 * component's configuration, refreshed on activation and on each modification. They are handed to
 * the sync service together with the job's fixed profile ceiling.
 */
package org.selveno.community.modules.jcustomer.sfdc.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.community.modules.jcustomer.sfdc.sync.SfdcOutboundReconcileJob;
import org.selveno.community.modules.jcustomer.sfdc.sync.SfdcOutboundSyncService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

/**
 * Starts a complete outbound reconciliation in a background thread.
 */
@Component(service = Action.class, immediate = true, configurationPid = "org.selveno.community.jcustomer.sfdc")
public class TriggerOutboundReconcileAction extends AbstractSfdcAdminAction {

    /**
     * Declarative Services maps each method name to a property by turning underscores into dots,
     * for example sync.delta.buffer.minutes. The default applies when the property is unset.
     */
    @interface Config {
        String jcustomer_site_key() default "mysoprahr";
        int sync_delta_buffer_minutes() default 5;
    }

    /**
     * These fields are volatile because activate may rewrite them while request threads read them.
     * Their initial values match the annotation defaults.
     */
    private volatile String siteKey = "mysoprahr";
    private volatile int buffer = 5;
    private SfdcOutboundSyncService outboundService;

    @Reference
    public void setOutboundService(SfdcOutboundSyncService outboundService) {
        this.outboundService = outboundService;
    }

    @Activate
    @Modified
    public void activate(Config config) {
        siteKey = config.jcustomer_site_key();
        buffer = config.sync_delta_buffer_minutes();
    }

    @Override
    public String getName() {
        return "triggerOutboundReconcile";
    }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                               JCRSessionWrapper session, Map<String, List<String>> params, URLResolver url)
            throws Exception {
        // The values are copied into locals so the thread uses those seen at request time, even if
        // the configuration changes while it runs.
        String site = siteKey;
        int buf = buffer;
        // The scheduled reconcile's fixed ceiling is passed to runReconcile together with the site and buffer.
        Thread t = new Thread(() -> outboundService.runReconcile(site, buf, SfdcOutboundReconcileJob.MAX_PROFILES));
        t.setName("sfdc-outbound-reconcile");
        // A daemon thread does not keep the JVM alive at shutdown. Each request starts its own
        // thread.
        t.setDaemon(true);
        t.start();
        GetSfdcFieldsAction.write(ctx.getResponse(),
                new JSONObject().put("status", "started").toString());
        return ActionResult.OK;
    }
}
