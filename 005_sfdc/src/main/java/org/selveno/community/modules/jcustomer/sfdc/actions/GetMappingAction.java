/*
 * Collects the saved field mappings for every object in GetSfdcFieldsAction.SFDC_OBJECTS and
 * returns them as one JSON object keyed by object name, each value an array with one JSON object
 * per stored mapping. It runs only after the inherited admin and same-origin guards pass.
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/** Returns the stored field mapping for each supported SFDC object. */
@Component(service = Action.class, immediate = true)
public class GetMappingAction extends AbstractSfdcAdminAction {

    private ConnectorConfigService configService;

    @Reference
    public void setConfigService(ConnectorConfigService configService) {
        this.configService = configService;
    }

    @Override
    public String getName() { return "getMapping"; }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                               JCRSessionWrapper session,
                                               Map<String, List<String>> params, URLResolver url) throws Exception {
        JSONObject response = new JSONObject();
        // Shares its object list with GetSfdcFieldsAction, so adding an object there adds a key
        // here too; a loadMapping exception is not caught, so it aborts the whole response before
        // anything is written.
        for (String sfObject : GetSfdcFieldsAction.SFDC_OBJECTS) {
            response.put(sfObject, toJson(configService.loadMapping(sfObject)));
        }
        GetSfdcFieldsAction.write(ctx.getResponse(), response.toString());
        return ActionResult.OK;
    }

    /**
     * Copies each map entry by entry, e.g. a map with two entries becomes an object with those two
     * string members; an empty list yields [].
     */
    private JSONArray toJson(List<Map<String, String>> mappings) {
        JSONArray arr = new JSONArray();
        for (Map<String, String> m : mappings) {
            JSONObject obj = new JSONObject();
            m.forEach(obj::put);
            arr.put(obj);
        }
        return arr;
    }
}
