package org.selveno.community.modules.samlloginprovider;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.selveno.bin.filters.AbstractServletFilter;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a visitor of the stock {@code /cms/login} page to the login address chosen by
 * {@link SamlLoginUrlProvider} for the host.
 *
 * <p>
 * Only a plain first visit is moved: a request carrying a login action parameter, or coming from an
 * authenticated session, keeps the stock page.
 * </p>
 *
 * <p>{@link #SESSION_USER_ATTRIBUTE} is the session attribute holding the current Selveno user.</p>
 */
@Component(service = AbstractServletFilter.class, immediate = true)
public class CmsLoginRedirectFilter extends AbstractServletFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(CmsLoginRedirectFilter.class);

    // Parameters of a login action: every request carrying one of them is left with the stock page.
    private static final List<String> LOGIN_ACTION_PARAMETERS = List.of(
            "loginError", "username", "restMode", "redirectActive");

    static final String SESSION_USER_ATTRIBUTE = "org.selveno.usermanager.jahiauser";

    private SamlLoginUrlProvider loginUrlProvider;

    @Reference
    public void setLoginUrlProvider(SamlLoginUrlProvider loginUrlProvider) {
        this.loginUrlProvider = loginUrlProvider;
    }

    @Activate
    public void activate() {
        setMatchAllUrls(false);
        setUrlPatterns(new String[]{"/cms/*"});
        setFilterName("CmsLoginRedirectFilter");
        setOrder(-5.5F);
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // nothing to initialize
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Both a non-plain visit and a null address from the provider leave the request to the
        // stock page.
        String loginUrl = isPlainLoginPageVisit(httpRequest) ? moduleLoginUrl(httpRequest) : null;
        if (loginUrl == null) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // encodeRedirectURL may append the session id when the visitor has no session cookie.
        httpResponse.sendRedirect(httpResponse.encodeRedirectURL(loginUrl));
    }

    @Override
    public void destroy() {
        // nothing to release
    }

    /**
     * @param request the request in progress
     * @return true only for a GET or HEAD of the login page, with no login action parameter, by a
     * visitor who is not logged in
     */
    private static boolean isPlainLoginPageVisit(HttpServletRequest request) {
        String method = request.getMethod();
        // A POST of the login form is never redirected, so the stock login still handles
        // credentials.
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            return false;
        }
        if (!SamlLoginUrlProvider.CORE_LOGIN_PATH.equals(pathWithinApplication(request))) {
            return false;
        }
        // Presence alone counts: a parameter with an empty value still keeps the stock page.
        if (LOGIN_ACTION_PARAMETERS.stream().anyMatch(name -> request.getParameter(name) != null)) {
            return false;
        }
        return !isLoggedIn(request);
    }

    private static boolean isLoggedIn(HttpServletRequest request) {
        // getSession(false) keeps an anonymous visit from creating a session.
        HttpSession session = request.getSession(false);
        Object user = session == null ? null : session.getAttribute(SESSION_USER_ATTRIBUTE);
        // A guest user held in the session counts as not logged in, so that visitor is redirected.
        return (user instanceof SelvenoUser) && !SelvenoUserManagerService.isGuest((SelvenoUser) user);
    }

    /**
     * @return the request URI without the context path and without any path parameters
     */
    private static String pathWithinApplication(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        if (uri == null) {
            return "";
        }
        // "/selveno/cms/login;jsessionid=x" with context path "/selveno" gives "/cms/login".
        String path = (contextPath != null && uri.startsWith(contextPath)) ? uri.substring(contextPath.length()) : uri;
        int parameterStart = path.indexOf(';');
        return parameterStart < 0 ? path : path.substring(0, parameterStart);
    }

    private String moduleLoginUrl(HttpServletRequest request) {
        try {
            // The redirect parameter is passed as given, and may be null.
            return loginUrlProvider.loginUrlFor(request, request.getParameter("redirect"));
        } catch (RuntimeException e) {
            LOGGER.warn("Could not decide the login page of host {}; keeping the stock one", request.getServerName(), e);
            return null;
        }
    }
}
