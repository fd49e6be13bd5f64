/*
 * Returns the stored sync state from ConnectorConfigService.loadSyncState as a flat JSON object,
 * after the inherited doExecute has checked that the caller is an administrator and the request is
 * same-origin.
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

/** Returns the stored sync state. */
@Component(service = Action.class, immediate = true)
public class GetSyncStateAction extends AbstractSfdcAdminAction {

    private ConnectorConfigService configService;

    /**
     * Set by the OSGi runtime through this bind method; the component is not activated until a
     * ConnectorConfigService is available.
     */
    @Reference
    public void setConfigService(ConnectorConfigService configService) {
        this.configService = configService;
    }

    @Override
    public String getName() { return "getSyncState"; }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                               JCRSessionWrapper session,
                                               Map<String, List<String>> params, URLResolver url) throws Exception {
        Map<String, String> state = configService.loadSyncState();
        JSONObject response = new JSONObject();
        // Entries are copied unfiltered as string members, e.g. a map with one entry produces a
        // one-member object, and an empty map produces {}.
        state.forEach(response::put);
        GetSfdcFieldsAction.write(ctx.getResponse(), response.toString());
        return ActionResult.OK;
    }
}
