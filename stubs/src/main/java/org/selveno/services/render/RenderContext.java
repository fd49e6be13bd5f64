/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.render;

import javax.servlet.http.HttpServletResponse;

public class RenderContext {
    private final HttpServletResponse response;

    public RenderContext(HttpServletResponse response) {
        this.response = response;
    }

    public HttpServletResponse getResponse() {
        return response;
    }
}
