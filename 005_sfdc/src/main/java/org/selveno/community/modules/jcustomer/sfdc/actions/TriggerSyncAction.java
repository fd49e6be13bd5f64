/*
 * Triggers a background batch sync for one site. The site comes from the first `siteKey` request
 * value, passed through `SiteKeyResolver`. If no site resolves, the action writes a 409 JSON error
 * and stops. Otherwise it starts a worker thread that calls `SfdcSyncService.runBatchSync` and
 * answers at once with the resolved site key.
 */
package org.selveno.community.modules.jcustomer.sfdc.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.community.modules.jcustomer.sfdc.config.SiteKeyResolver;
import org.selveno.community.modules.jcustomer.sfdc.sync.SfdcSyncService;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Action {@code triggerSync}: fires a manual SFDC batch sync for the given {@code siteKey}.
 * The sync runs in a background daemon thread so the HTTP response returns immediately.
 *
 * <h3>Response</h3>
 * <pre>{@code {"status":"started","siteKey":"mysite"}}</pre>
 * <pre>{@code {"error":"..."}}</pre>
 */
@Component(service = Action.class, immediate = true)
public class TriggerSyncAction extends AbstractSfdcAdminAction {

    private SiteKeyResolver siteKeyResolver;

    @Reference
    public void setSiteKeyResolver(SiteKeyResolver r) { this.siteKeyResolver = r; }

    @Override public String getName() { return "triggerSync"; }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx,
                                               Resource resource, JCRSessionWrapper session,
                                               Map<String, List<String>> parameters,
                                               URLResolver urlResolver) throws Exception {
        // An absent `siteKey` yields an empty list, so the resolver receives null and picks the
        // site itself; any extra values are ignored.
        List<String> siteKeyParam = parameters.getOrDefault("siteKey", List.of());
        String siteKey = siteKeyResolver.resolve(siteKeyParam.isEmpty() ? null : siteKeyParam.get(0));

        if (siteKey == null) {
            // The error and its 409 status go into the response body, and the action still returns
            // `OK`.
            GetSfdcFieldsAction.write(ctx.getResponse(),
                    new JSONObject().put("error",
                            "No site resolved - set jcustomer.site.key in org.selveno.community.jcustomer.sfdc").toString(), 409);
            return ActionResult.OK;
        }

        // Run sync in a daemon background thread so the HTTP response returns immediately.
        Thread t = new Thread(() -> {
            // The service is looked up when the thread runs rather than injected. If it is
            // unavailable, the thread ends without syncing and the caller is never told.
            SfdcSyncService svc = BundleUtils.getOsgiService(SfdcSyncService.class, null);
            if (svc != null) {
                svc.runBatchSync(siteKey, 0);
            }
        });
        // A fixed name makes the worker recognisable in thread dumps.
        t.setName("sfdc-manual-sync");
        // As a daemon, the thread does not keep the JVM alive during shutdown.
        t.setDaemon(true);
        t.start();

        // "started" only confirms the thread was launched, not that the sync succeeded.
        GetSfdcFieldsAction.write(ctx.getResponse(),
                new JSONObject().put("status", "started").put("siteKey", siteKey).toString());
        return ActionResult.OK;
    }
}
