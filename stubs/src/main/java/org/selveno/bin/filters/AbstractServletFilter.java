/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.bin.filters;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/** A filter service run by the host, in order, on its URL patterns (also where no servlet answers). */
public abstract class AbstractServletFilter implements Filter {
    private boolean matchAllUrls;
    private String[] urlPatterns = new String[0];
    private String filterName;
    private float order;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    public boolean isMatchAllUrls() {
        return matchAllUrls;
    }

    public void setMatchAllUrls(boolean matchAllUrls) {
        this.matchAllUrls = matchAllUrls;
    }

    public String[] getUrlPatterns() {
        return urlPatterns;
    }

    public void setUrlPatterns(String[] urlPatterns) {
        this.urlPatterns = urlPatterns;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public float getOrder() {
        return order;
    }

    public void setOrder(float order) {
        this.order = order;
    }
}
