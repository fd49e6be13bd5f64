/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.bin;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.usermanager.SelvenoUser;

/** A render action, run on POST {@code /cms/render/<workspace>/<lang><node path>.<name>.do} by the service of that name. */
public abstract class Action {
    public abstract String getName();

    public abstract ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception;

    /** The user of the current request. */
    protected SelvenoUser getCurrentUser() {
        return JCRSessionFactory.getInstance().getCurrentUser();
    }
}
