/*
 * Answers a request with the stored trigger settings as a flat JSON object.
 * configService.loadTriggers() supplies a string map, each entry becomes one JSON property, and
 * the shared GetSfdcFieldsAction.write helper sends the text.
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

/**
 * Returns the current trigger configuration.
 */
@Component(service = Action.class, immediate = true)
public class GetTriggersAction extends AbstractSfdcAdminAction {

    private ConnectorConfigService configService;

    @Reference
    public void setConfigService(ConnectorConfigService configService) {
        this.configService = configService;
    }

    @Override
    public String getName() {
        return "getTriggers";
    }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                               JCRSessionWrapper session, Map<String, List<String>> params, URLResolver url)
            throws Exception {
        // Every value is a string, so a stored flag reaches the client as "true" or "false" rather
        // than a JSON boolean.
        Map<String, String> triggers = configService.loadTriggers();
        JSONObject response = new JSONObject();
        // There is no try block here, unlike the save actions, so a failure while loading or
        // writing propagates out of the method instead of being answered as an error JSON body.
        triggers.forEach(response::put);
        GetSfdcFieldsAction.write(ctx.getResponse(), response.toString());
        return ActionResult.OK;
    }
}
