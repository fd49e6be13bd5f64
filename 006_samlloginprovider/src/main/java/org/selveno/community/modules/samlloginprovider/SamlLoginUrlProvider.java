package org.selveno.community.modules.samlloginprovider;

import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.selveno.params.valves.LoginUrlProvider;
import org.selveno.params.valves.LogoutUrlProvider;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login and logout URL provider. For a site with the module enabled and SAML configured, a host
 * listed in the site's SAML hosts logs in through {@code /home.connect.saml}, any other host of the
 * site through the {@code /saml-login} choice page. Other hosts get no custom URL ({@code null}).
 *
 * <p>The original target is carried in a {@code redirect} query parameter; on the SAML connect path
 * it is wrapped in the {@code /saml-login-return} hop.</p>
 */
@Component(immediate = true, service = {LoginUrlProvider.class, LogoutUrlProvider.class, SamlLoginUrlProvider.class})
public class SamlLoginUrlProvider implements LoginUrlProvider, LogoutUrlProvider {

    /** The choice page with the password form and the SAML button. */
    public static final String CHOICE_LOGIN_PATH = "/saml-login";

    /** The SAML login endpoint. */
    private static final String SAML_CONNECT_PATH = "/home.connect.saml";

    private static final String LOGOUT_SERVLET_PATH = "/cms/logout";

    /** The hop that redirects to the carried target after login. */
    public static final String RETURN_PATH = "/saml-login-return";

    /** The core password login. */
    static final String CORE_LOGIN_PATH = "/cms/login";

    /** Cap on the length of a carried target. */
    private static final int MAX_REDIRECT_LENGTH = 2048;

    /** Permitted target characters: visible ASCII except the backslash. */
    private static final Pattern SAFE_TARGET_CHARS = Pattern.compile("[\\x21-\\x5B\\x5D-\\x7E]*");

    private static final Logger LOGGER = LoggerFactory.getLogger(SamlLoginUrlProvider.class);

    private final SiteHostsStore siteHostsStore;

    private final SiteResolver siteResolver;

    private final SamlSetup samlSetup;

    /**
     * The endpoint a server name routes to.
     *
     * <ul>
     *   <li>{@link #INACTIVE} — no custom URL: the Selveno platform login applies</li>
     *   <li>{@link #SAML_CONNECT} — {@code /home.connect.saml}</li>
     *   <li>{@link #CHOICE_PAGE} — {@code /saml-login}</li>
     * </ul>
     */
    private enum Destination {
        INACTIVE,
        SAML_CONNECT,
        CHOICE_PAGE
    }

    /**
     * Routing decision for a server name. {@code explicitSiteKey} is set only when the host
     * resolves to a fallback site.
     */
    private static final class Route {

        /**
         * One shared instance for every outcome that leaves the platform login unchanged.
         */
        private static final Route INACTIVE = new Route(Destination.INACTIVE, null);

        private final Destination destination;

        private final String explicitSiteKey;

        private Route(Destination destination, String explicitSiteKey) {
            this.destination = destination;
            this.explicitSiteKey = explicitSiteKey;
        }
    }

    @Activate
    public SamlLoginUrlProvider(final @Reference SiteHostsStore siteHostsStore, final @Reference SiteResolver siteResolver,
                                final @Reference SamlSetup samlSetup) {
        this.siteHostsStore = siteHostsStore;
        this.siteResolver = siteResolver;
        this.samlSetup = samlSetup;
    }

    @Override
    public String getLoginUrl(HttpServletRequest request) {
        return loginUrl(request, resolveOriginalUrl(request));
    }

    /**
     * Login URL for {@code target} on the requesting host; an unsafe target is dropped.
     */
    public String loginUrlFor(HttpServletRequest request, String target) {
        // A null target yields a login URL with no redirect parameter.
        return loginUrl(request, isSafeTarget(target) ? target : null);
    }

    private String loginUrl(HttpServletRequest request, String originalUrl) {
        final Route route = route(request);
        if (route.destination == Destination.INACTIVE) {
            return null;
        }

        final boolean connect = route.destination == Destination.SAML_CONNECT;
        // Example: context "/ctx", fallback site "acme", target "/p" give
        // "/ctx/home.connect.saml?siteKey=acme&redirect=%2Fctx%2Fsaml-login-return%3Fredirect%3D%252Fp".
        final StringBuilder loginUrl = new StringBuilder(request.getContextPath()).append(
                connect ? SAML_CONNECT_PATH : CHOICE_LOGIN_PATH);
        char separator = '?';
        if (connect && route.explicitSiteKey != null) {
            // A fallback host carries its site key explicitly.
            loginUrl.append(separator).append("siteKey=").append(WebUtils.urlEncode(route.explicitSiteKey));
            // The redirect then becomes the second parameter.
            separator = '&';
        }
        if (originalUrl != null) {
            // On the SAML connect path the target is wrapped in the return hop.
            final String target = connect ? returnHop(request.getContextPath(), originalUrl) : originalUrl;
            loginUrl.append(separator).append("redirect=").append(WebUtils.urlEncode(target));
        }
        return loginUrl.toString();
    }

    @Override
    public boolean hasCustomLoginUrl() {
        // Always true; the per-request opt-out is getLoginUrl returning null.
        return true;
    }

    /**
     * The core logout servlet, redirecting to the context root, on a SAML connect host; else
     * {@code null} (Selveno default logout).
     */
    @Override
    public String getLogoutUrl(HttpServletRequest request) {
        // Choice-page hosts also keep the default logout.
        if (route(request).destination != Destination.SAML_CONNECT) {
            return null;
        }
        final String contextPath = request.getContextPath();
        return contextPath + LOGOUT_SERVLET_PATH + "?redirect=" + WebUtils.urlEncode(contextPath + "/");
    }

    @Override
    public boolean hasCustomLogoutUrl() {
        return true;
    }

    /**
     * Resolves the URL the user originally asked for, from the error-dispatch attributes, the
     * forward attributes or the request itself; {@code null} for a login endpoint or an over-long URL.
     */
    private static String resolveOriginalUrl(HttpServletRequest request) {
        // Precedence: error-dispatch attributes, then forward attributes, then the request itself.
        String uri = (String) request.getAttribute("javax.servlet.error.request_uri");
        String query;
        if (uri != null) {
            query = request.getQueryString();
        } else {
            uri = (String) request.getAttribute("javax.servlet.forward.request_uri");
            if (uri != null) {
                query = (String) request.getAttribute("javax.servlet.forward.query_string");
            } else {
                uri = request.getRequestURI();
                query = request.getQueryString();
            }
        }
        if (uri == null) {
            return null;
        }
        // Keeps a login page from becoming its own return target, which would loop.
        if (isLoginEndpoint(uri)) {
            // A login endpoint is never carried as a target.
            return null;
        }
        String originalUrl = (query == null || query.isEmpty()) ? uri : uri + "?" + query;
        // An over-long URL is dropped whole rather than truncated, so login proceeds without a
        // redirect.
        return originalUrl.length() > MAX_REDIRECT_LENGTH ? null : originalUrl;
    }

    /** The {@code /saml-login-return} relay hop carrying {@code target} in its {@code redirect}. */
    public static String returnHop(String contextPath, String target) {
        // "/ctx" and "/a?b=1" give "/ctx/saml-login-return?redirect=%2Fa%3Fb%3D1".
        return (contextPath == null ? "" : contextPath) + RETURN_PATH
                + "?redirect=" + WebUtils.urlEncode(target);
    }

    /**
     * {@code true} for a same-origin absolute path of at most {@link #MAX_REDIRECT_LENGTH}
     * characters, made of visible ASCII other than the backslash, with no ambiguous path and not
     * pointing at a login endpoint.
     */
    static boolean isSafeTarget(String target) {
        // Null, empty and "//"-prefixed values all fail; only a single leading slash passes.
        return target != null
                && target.length() <= MAX_REDIRECT_LENGTH
                && target.startsWith("/") && !target.startsWith("//")
                && SAFE_TARGET_CHARS.matcher(target).matches()
                && !hasAmbiguousPath(target)
                && !isLoginEndpoint(target);
    }

    /**
     * {@code true} for a target containing a fragment, or whose path has an empty segment or a
     * dot segment.
     */
    private static boolean hasAmbiguousPath(String target) {
        int queryStart = target.indexOf('?');
        String path = queryStart < 0 ? target : target.substring(0, queryStart);
        // A fragment is rejected anywhere, empty and dot segments only before the query:
        // "/a?x=//y" passes, "/a//b" and "/a/.." do not.
        return target.indexOf('#') >= 0
                || path.contains("//") || path.contains("/./") || path.contains("/../")
                || path.endsWith("/.") || path.endsWith("/..");
    }

    /**
     * {@code true} for a login endpoint, judged on the path component only (its query string and
     * any {@code ;} path parameter stripped off first): a {@code .saml} URL, the choice page, the
     * core login and the return hop.
     */
    private static boolean isLoginEndpoint(String uri) {
        int queryStart = uri.indexOf('?');
        String path = queryStart < 0 ? uri : uri.substring(0, queryStart);
        int parameterStart = path.indexOf(';');
        if (parameterStart >= 0) {
            path = path.substring(0, parameterStart);
        }
        // A suffix match, so "/x/cms/login" and "/cms/login;jsessionid=1" both count as login
        // endpoints.
        return path.endsWith(".saml") || path.endsWith(CHOICE_LOGIN_PATH)
                || path.endsWith(CORE_LOGIN_PATH) || path.endsWith(RETURN_PATH);
    }

    /**
     * Decides the endpoint for a server name: nothing for an unknown, disabled or non-SAML-configured
     * site; {@code /home.connect.saml} for a SAML host of such a site; otherwise the
     * {@code /saml-login} choice page.
     */
    private Route route(HttpServletRequest request) {
        String serverName = request.getServerName();
        if (serverName == null) {
            return Route.INACTIVE;
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale; hosts() is matched
        // exactly, so only lowercase entries route to the connect endpoint.
        String host = serverName.toLowerCase(Locale.ROOT);
        try {
            LoginSite site = LoginSite.of(siteResolver, host);
            if (site == null) {
                return Route.INACTIVE;
            }
            String siteKey = site.siteKey();
            if (!siteResolver.isModuleEnabled(siteKey) || !samlSetup.isConfigured(siteKey)) {
                return Route.INACTIVE;
            }
            Destination destination = siteHostsStore.hosts(siteKey).contains(host)
                    ? Destination.SAML_CONNECT : Destination.CHOICE_PAGE;
            return new Route(destination, site.isFallback() ? siteKey : null);
        } catch (RuntimeException e) {
            LOGGER.warn("Could not decide the login route of host {}; leaving its login flow unchanged", host, e);
            return Route.INACTIVE;
        }
    }
}
