/*
 * Exposes the saved outbound trigger settings to the admin UI as a flat JSON object, copied entry
 * by entry from ConnectorConfigService.loadOutboundTriggers after the inherited guards pass.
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

/** Returns the stored outbound sync trigger configuration. */
@Component(service = Action.class, immediate = true)
public class GetOutboundTriggersAction extends AbstractSfdcAdminAction {

    private ConnectorConfigService configService;

    @Reference
    public void setConfigService(ConnectorConfigService configService) {
        this.configService = configService;
    }

    /**
     * Action name used for dispatch and in the base class's rejection log lines.
     */
    @Override
    public String getName() { return "getOutboundTriggers"; }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                               JCRSessionWrapper session,
                                               Map<String, List<String>> params, URLResolver url) throws Exception {
        JSONObject response = new JSONObject();
        // Each map entry becomes one top-level member under the same key; an empty map yields {},
        // and an exception from the config service propagates before anything is written.
        configService.loadOutboundTriggers().forEach(response::put);
        GetSfdcFieldsAction.write(ctx.getResponse(), response.toString());
        return ActionResult.OK;
    }
}
