package org.selveno.community.modules.samlloginprovider;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.filters.AbstractServletFilter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * Serves the {@code /saml-login-return} hop: redirects to the carried {@code redirect} target when
 * it is safe, otherwise to the context root. The filter is configured in the {@code @Activate}
 * method.
 */
@Component(immediate = true, service = AbstractServletFilter.class)
public class SamlLoginReturnFilter extends AbstractServletFilter {

    private static final float ORDER_AFTER_LOGIN = 0.0f;

    @Activate
    public void activate() {
        setMatchAllUrls(false);
        setUrlPatterns(new String[]{SamlLoginUrlProvider.RETURN_PATH});
        setFilterName(SamlLoginReturnFilter.class.getSimpleName());
        setOrder(ORDER_AFTER_LOGIN);
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // Nothing to do; the filter is set up in activate().
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        final HttpServletResponse httpResponse = (HttpServletResponse) response;
        // getParameter returns the decoded value, so this is the plain path that returnHop
        // encoded.
        final String target = httpRequest.getParameter("redirect");
        // isSafeTarget is stricter than the choice page's check; a target passing there but
        // failing here, e.g. one containing "/./", ends at "/ctx/", or "/" on the root context.
        final String destination = SamlLoginUrlProvider.isSafeTarget(target)
                ? target : httpRequest.getContextPath() + "/";
        // The chain is never called; every request to this path ends in a redirect.
        httpResponse.sendRedirect(destination);
    }

    @Override
    public void destroy() {
        // Nothing to release.
    }
}
