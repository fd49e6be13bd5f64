/*
 * Describes each SFDC object in SFDC_OBJECTS through SfdcApiClient and returns a JSON object keyed
 * by object name, each value an array of field maps. It also holds the static write helpers that
 * every action in this package uses to send its JSON, so the response status, content type and
 * flushing are set in one place.
 */
package org.selveno.community.modules.jcustomer.sfdc.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.community.modules.jcustomer.sfdc.client.SfdcApiClient;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Returns the SFDC fields of each supported object; an object whose describe fails gets an empty list. */
@Component(service = Action.class, immediate = true)
public class GetSfdcFieldsAction extends AbstractSfdcAdminAction {

    private static final Logger logger = LoggerFactory.getLogger(GetSfdcFieldsAction.class);

    /**
     * Package-visible because GetMappingAction iterates the same list; changing it changes both
     * responses.
     */
    static final String[] SFDC_OBJECTS = {"Contact", "Account", "Lead"};

    private SfdcApiClient apiClient;

    @Reference
    public void setApiClient(SfdcApiClient apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    public String getName() { return "getSfdcFields"; }

    @Override
    protected ActionResult doAuthorizedExecute(HttpServletRequest req, RenderContext ctx, Resource res,
                                               JCRSessionWrapper session,
                                               Map<String, List<String>> params, URLResolver url) throws Exception {
        JSONObject response = new JSONObject();
        for (String sfObject : SFDC_OBJECTS) {
            // The try is per object, so one failure leaves the rest intact, e.g. if Account throws
            // the reply is {"Contact":[...],"Account":[],"Lead":[...]}.
            try {
                List<Map<String, String>> fields = apiClient.describeObject(sfObject);
                response.put(sfObject, toJsonArray(fields));
            } catch (Exception e) {
                logger.warn("[SFDC-Action] Describe {} failed: {} — returning empty field list",
                        sfObject, e.getMessage());
                response.put(sfObject, new JSONArray());
            }
        }
        write(ctx.getResponse(), response.toString());
        return ActionResult.OK;
    }

    private JSONArray toJsonArray(List<Map<String, String>> fields) {
        JSONArray arr = new JSONArray();
        for (Map<String, String> f : fields) {
            JSONObject obj = new JSONObject();
            f.forEach(obj::put);
            arr.put(obj);
        }
        return arr;
    }

    /**
     * Shorthand for the success case, sending status 200.
     */
    static void write(HttpServletResponse response, String json) throws Exception {
        write(response, json, 200);
    }

    static void write(HttpServletResponse response, String json, int status) throws Exception {
        response.setStatus(status);
        // Set before getWriter() is called, because the Servlet API applies the charset only to a
        // writer obtained afterwards.
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json);
        response.getWriter().flush();
        // flushBuffer commits the response, so status and headers can no longer change after write
        // returns.
        response.flushBuffer();
    }
}
