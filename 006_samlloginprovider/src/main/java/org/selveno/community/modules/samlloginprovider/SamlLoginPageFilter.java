package org.selveno.community.modules.samlloginprovider;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.filters.AbstractServletFilter;
import org.selveno.utils.i18n.ResourceBundles;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the {@code /saml-login} page: the username/password form plus the SAML sign-in button.
 *
 * <p>The page is rendered from a bundled HTML template ({@code saml-login-page/login.html}) with
 * named placeholders, substituted in one pass over the template. The filter is configured in the
 * {@code @Activate} method.</p>
 */
@Component(immediate = true, service = AbstractServletFilter.class)
public class SamlLoginPageFilter extends AbstractServletFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SamlLoginPageFilter.class);

    /**
     * Placeholders are uppercase names wrapped in double underscores, such as __LANG__; a name
     * with lowercase letters or digits never matches and stays in the output as literal text.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("__[A-Z_]+__");

    /** Optional {@code redirect} query parameter read from the request. */
    private static final String REDIRECT_PARAM = "redirect";

    /**
     * Volatile because activate() writes it once and request threads read it; a missing template
     * fails activation, so it is never null while the filter serves.
     */
    private volatile String template;

    private SiteResolver siteResolver;

    private SiteHostsStore siteHostsStore;

    @Reference
    public void setSiteResolver(SiteResolver siteResolver) {
        this.siteResolver = siteResolver;
    }

    @Reference
    public void setSiteHostsStore(SiteHostsStore siteHostsStore) {
        this.siteHostsStore = siteHostsStore;
    }

    @Activate
    public void activate() throws IOException {
        // Only the login page URL is matched.
        setMatchAllUrls(false);
        setUrlPatterns(new String[]{SamlLoginUrlProvider.CHOICE_LOGIN_PATH});
        setFilterName(SamlLoginPageFilter.class.getSimpleName());
        setOrder(-5.5f);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("saml-login-page/login.html")) {
            if (in == null) {
                throw new IOException("saml-login-page/login.html template not found in bundle");
            }
            this.template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // Nothing to do; the filter is set up in activate().
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        final HttpServletResponse httpResponse = (HttpServletResponse) response;
        // The chain is never called, so this filter answers the request itself; anything but GET
        // gets a 405 before any header or body is written.
        if (!"GET".equals(httpRequest.getMethod())) {
            httpResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        httpResponse.setContentType("text/html;charset=UTF-8");
        httpResponse.setHeader("Cache-Control", "no-store");
        httpResponse.setHeader("X-Frame-Options", "DENY");
        httpResponse.setHeader("X-Content-Type-Options", "nosniff");
        // With default-src 'none' the page can run no script, and form-action 'self' keeps both
        // forms posting to this origin only.
        httpResponse.setHeader("Content-Security-Policy", "default-src 'none'; style-src 'self' 'unsafe-inline'; "
                + "img-src 'self'; font-src 'self'; form-action 'self'; base-uri 'self'; frame-ancestors 'none'");
        final PrintWriter writer = httpResponse.getWriter();
        writer.write(renderPage(httpRequest));
        writer.flush();
    }

    @Override
    public void destroy() {
        // Nothing to release.
    }

    /** Builds the full page from the template, substituting every placeholder exactly once. */
    private String renderPage(HttpServletRequest request) {
        final String contextPath = request.getContextPath();
        final Locale locale = request.getLocale();
        // An unsafe redirect becomes empty here, so every redirect-bearing field below is omitted
        // or falls back to its base URL.
        final String redirect = safeRelativeRedirect(request.getParameter(REDIRECT_PARAM));
        final String loginError = request.getParameter("loginError");
        final String loginLabel = label(locale, "label.login", "Login");

        final Map<String, String> tokens = new HashMap<>();
        // Each token is either an already-safe static fragment or an HTML-escaped value;
        // nothing user-supplied reaches the page unescaped.
        tokens.put("__LANG__", escapeHtml(locale.toLanguageTag()));
        tokens.put("__CTX__", escapeHtml(contextPath));
        tokens.put("__ERROR_BLOCK__", errorBlock(loginError, locale));
        tokens.put("__FIELD_ERROR_ATTRS__", fieldErrorAttrs(loginError));
        tokens.put("__SITE_FIELD__", siteField(request.getParameter("site")));
        tokens.put("__REDIRECT_FIELD__", hiddenField(REDIRECT_PARAM, redirect));
        // The SAML button's hidden redirect is the return-relay hop carrying the real target.
        tokens.put("__GOOGLE_REDIRECT_FIELD__",
                hiddenField(REDIRECT_PARAM, redirect.isEmpty() ? redirect :
                        SamlLoginUrlProvider.returnHop(contextPath, redirect)));
        // Carries a site key only for a fallback site, the same rule SamlLoginUrlProvider applies
        // to its connect URL.
        tokens.put("__GOOGLE_SITE_FIELD__", googleSiteField(request));
        // For context "/ctx" and redirect "/a" this gives "/ctx/saml-login?redirect=%2Fa".
        tokens.put("__FAILURE_REDIRECT_FIELD__", hiddenField("failureRedirect", failureRedirect(contextPath, redirect)));
        // Any non-null loginError, even an empty one, switches to the failure title.
        tokens.put("__LABEL_TITLE__", loginError == null ? loginLabel :
                label(locale, "label.loginErrorTitle", "Login: authentication failed"));
        tokens.put("__LABEL_USERNAME__", label(locale, "label.username", "Username"));
        tokens.put("__LABEL_PASSWORD__", label(locale, "label.password", "Password"));
        tokens.put("__LABEL_REMEMBERME__", label(locale, "label.rememberme", "Remember me"));
        tokens.put("__LABEL_LOGIN__", loginLabel);
        tokens.put("__LABEL_OR__", label(locale, "label.or", "or"));
        final String customLabel = customButtonLabel(request);
        // A custom text arrives raw and is escaped here, while label() results are already
        // escaped.
        tokens.put("__LABEL_GOOGLE__", customLabel.isEmpty() ? label(locale, "label.samlLogin", "Sign in with Google")
                : escapeHtml(customLabel));

        return substitute(template, tokens);
    }

    /**
     * Single-pass substitution of {@code __TOKEN__} placeholders. Tokens present in the map are
     * replaced by their value and tokens not present are replaced with the empty string.
     * Because the scan is one left-to-right pass, a substituted value that happens to contain the
     * text of a placeholder is inserted literally and is never scanned.
     */
    private static String substitute(String source, Map<String, String> tokens) {
        final Matcher matcher = PLACEHOLDER_PATTERN.matcher(source);
        final StringBuilder out = new StringBuilder(source.length());
        while (matcher.find()) {
            // An unknown placeholder becomes empty rather than showing through as template text.
            final String replacement = tokens.getOrDefault(matcher.group(), "");
            // quoteReplacement is required because appendReplacement reads $ and \ as group
            // references; a value such as "$1" would otherwise throw or be altered.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Validates a {@code redirect} carried back from the browser, accepting only a same-origin
     * absolute path with no scheme, backslash or control character; anything else becomes empty.
     */
    private static String safeRelativeRedirect(String redirect) {
        if (redirect == null || redirect.isEmpty()) {
            return "";
        }
        // "//host/x" is rejected because a browser reads it as a protocol-relative URL on another
        // host.
        final boolean isRelativePath = redirect.startsWith("/") && !redirect.startsWith("//");
        // A colon anywhere rejects the value, even in the query: "/a?t=1:2" becomes empty.
        final boolean hasNoSchemeOrBackslash = !redirect.contains(":") && !redirect.contains("\\");
        final boolean hasNoControlChars = redirect.chars().noneMatch(Character::isISOControl);
        if (!isRelativePath || !hasNoSchemeOrBackslash || !hasNoControlChars) {
            return "";
        }
        return redirect;
    }

    /** This page's URL, carrying the URL-encoded redirect when there is one. */
    private static String failureRedirect(String contextPath, String redirect) {
        final String base = contextPath + SamlLoginUrlProvider.CHOICE_LOGIN_PATH;
        return redirect.isEmpty() ? base : base + "?" + REDIRECT_PARAM + "=" + WebUtils.urlEncode(redirect);
    }

    private static String errorBlock(String loginError, Locale locale) {
        if (loginError == null) {
            return "";
        }
        final String messageKey;
        // The raw loginError never reaches the page; any value other than these two codes, empty
        // included, shows the invalid-credentials message.
        if ("account_locked".equals(loginError)) {
            messageKey = "message.accountLocked";
        } else if ("logged_in_users_limit_reached".equals(loginError)) {
            messageKey = "message.loggedInUsersLimitReached";
        } else {
            messageKey = "message.invalidUsernamePassword";
        }
        final String message = label(locale, messageKey, "Invalid username/password");
        // The message is inserted unescaped here because label() has already escaped it.
        return "<div id=\"login-error\" class=\"login-error\" role=\"alert\">" + message + "</div>";
    }

    private static String fieldErrorAttrs(String loginError) {
        if (loginError == null) {
            return "";
        }
        // Emitted under the same condition as errorBlock, so aria-describedby always names an
        // element that exists.
        return " aria-invalid=\"true\" aria-describedby=\"login-error\"";
    }

    private static String siteField(String site) {
        // A null or malformed site is dropped without notice rather than echoed back.
        if (!WebUtils.isValidSiteKey(site)) {
            return "";
        }
        return hiddenField("site", site);
    }

    /**
     * The explicit site key the SAML button must carry: emitted only when the host resolves to a
     * fallback site; empty otherwise or when resolution fails.
     */
    private String googleSiteField(HttpServletRequest request) {
        final String serverName = request.getServerName();
        if (siteResolver == null || serverName == null) {
            return "";
        }
        try {
            final LoginSite site = LoginSite.of(siteResolver, serverName.toLowerCase(Locale.ROOT));
            return site != null && site.isFallback() ? hiddenField("siteKey", site.siteKey()) : "";
        } catch (RuntimeException e) {
            LOGGER.warn("Could not resolve the login site of host {}; letting the valve resolve it", serverName, e);
            return "";
        }
    }

    /**
     * Site-configured text of the SAML button, resolved from the request's server name; empty when
     * unset, when a service is unavailable, or when resolution fails.
     */
    private String customButtonLabel(HttpServletRequest request) {
        final String serverName = request.getServerName();
        if (siteResolver == null || siteHostsStore == null || serverName == null) {
            return "";
        }
        try {
            final LoginSite site = LoginSite.of(siteResolver, serverName.toLowerCase(Locale.ROOT));
            // The text is returned unescaped; renderPage escapes it.
            return site == null ? "" : ButtonLabel.normalize(siteHostsStore.buttonLabel(site.siteKey()));
        } catch (RuntimeException e) {
            LOGGER.warn("Could not read the sign-in button text for host {}; using the default", serverName, e);
            return "";
        }
    }

    /** A hidden form field with an HTML-escaped value, or empty for an empty value. */
    private static String hiddenField(String name, String value) {
        if (value.isEmpty()) {
            return "";
        }
        // The name is inserted as is; callers pass only fixed literals.
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escapeHtml(value) + "\"/>";
    }

    /** Looks the label up in SelvenoInternalResources, falling back to the default; escaped for HTML. */
    private static String label(Locale locale, String key, String fallback) {
        try {
            // A missing key makes getString throw MissingResourceException, a RuntimeException,
            // which lands on the fallback.
            return escapeHtml(ResourceBundles.get("SelvenoInternalResources", locale).getString(key));
        } catch (RuntimeException e) {
            LOGGER.debug("Falling back to default label for key '{}'", key, e);
            return escapeHtml(fallback);
        }
    }

    /** Minimal HTML escaping for text content and attribute values. */
    private static String escapeHtml(String value) {
        // Both quote kinds are escaped so the result can sit in text, or in single- or
        // double-quoted attributes; a null value throws NullPointerException.
        final StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }
}
