/* Stand-in of the Selveno platform (stubs/): HTTP on localhost (Jetty) with sign-in, the module filters and servlets. */
package org.selveno.host;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.jcr.nodetype.PropertyDefinition;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.bin.filters.AbstractServletFilter;
import org.selveno.exceptions.SelvenoForbiddenAccessException;
import org.selveno.params.valves.LoginUrlProvider;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.content.nodetypes.initializers.ChoiceListValue;
import org.selveno.services.content.nodetypes.initializers.ModuleChoiceListInitializer;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.params.valves.LogoutUrlProvider;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;

/**
 * Sign-in by {@code Authorization: Basic} or by the login form ({@code /cms/login}, the user kept in the HTTP session);
 * the current user set for each request; login and logout URLs from LoginUrlProvider and LogoutUrlProvider services; the {@link AbstractServletFilter} services run in order on their URL
 * patterns, also where no servlet answers; {@link HttpServlet} services with an {@code alias} served under /modules.
 */
final class Web {
    static final String SESSION_USER = "org.selveno.usermanager.jahiauser";
    static final String LOGIN_TOPIC = "org/selveno/usersgroups/login/LOGIN";
    /** The SAML connector's entry: a plain stand-in that signs in with a form as the stock login does. */
    static final String SAML_CONNECT = "/home.connect.saml";

    private final Registry registry;
    private final Server server;
    private final Set<HttpServlet> initialised = ConcurrentHashMap.newKeySet();
    private ServletContextHandler context;

    Web(Registry registry, int port) throws Exception {
        this.registry = registry;
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new SignIn()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new Dispatch()), "/");
        server.setHandler(context);
        server.start();
    }

    int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    void stop() throws Exception {
        server.stop();
    }

    /** The user of the request: Basic credentials, else the session's user, else guest; null for wrong credentials. */
    static SelvenoUser userOf(HttpServletRequest req) {
        String auth = req.getHeader("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            int colon = pair.indexOf(':');
            return colon > 0 && Users.get().checkPassword(pair.substring(0, colon), pair.substring(colon + 1))
                    ? Users.get().user(pair.substring(0, colon)) : null;
        }
        HttpSession session = req.getSession(false);
        if (session != null && session.getAttribute(SESSION_USER) instanceof SelvenoUser user) {
            return user;
        }
        return Users.get().user("guest");
    }

    private final class SignIn implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            SelvenoUser user = userOf(req);
            if (user == null) {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"selveno\"");
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials");
                return;
            }
            JCRSessionFactory.getInstance().setCurrentUser(user);
            try {
                String path = req.getRequestURI().substring(req.getContextPath().length());
                List<AbstractServletFilter> filters = new ArrayList<>();
                for (AbstractServletFilter f : registry.all(AbstractServletFilter.class)) {
                    if (f.isMatchAllUrls() || matches(f.getUrlPatterns(), path)) {
                        filters.add(f);
                    }
                }
                filters.sort(Comparator.comparingDouble(AbstractServletFilter::getOrder));
                new FilterChain() {
                    private int next;

                    @Override
                    public void doFilter(ServletRequest rq, ServletResponse rs) throws IOException, ServletException {
                        if (next < filters.size()) {
                            filters.get(next++).doFilter(rq, rs, this);
                        } else {
                            chain.doFilter(rq, rs);
                        }
                    }
                }.doFilter(req, resp);
            } finally {
                JCRSessionFactory.getInstance().setCurrentUser(null);
                JCRSessionFactory.getInstance().closeAllSessions();
            }
        }

        @Override
        public void destroy() {
        }
    }

    /** Servlet-style URL patterns: exact, {@code /prefix/*}, {@code *.ext}. */
    static boolean matches(String[] patterns, String path) {
        if (patterns == null) {
            return false;
        }
        for (String p : patterns) {
            if (p.equals(path) || p.equals("/*")
                    || (p.endsWith("/*") && (path.equals(p.substring(0, p.length() - 2)) || path.startsWith(p.substring(0, p.length() - 1))))
                    || (p.startsWith("*.") && path.endsWith(p.substring(1)))) {
                return true;
            }
        }
        return false;
    }

    private final class Dispatch extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            String path = req.getRequestURI().substring(req.getContextPath().length());
            if (path.equals("/cms/login") || path.equals(SAML_CONNECT)) {
                login(req, resp, path);
            } else if (path.equals("/cms/choicelist")) {
                choiceList(req, resp);
            } else if (path.equals("/cms/logout")) {
                logout(req, resp);
            } else if (path.startsWith("/modules/")) {
                module(req, resp, path);
            } else if (path.startsWith("/cms/render/") && path.endsWith(".do")) {
                renderAction(req, resp, path);
            } else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }

        private void module(HttpServletRequest req, HttpServletResponse resp, String path) throws ServletException, IOException {
            String sub = path.substring("/modules".length());
            for (Registry.Service s : registry.all(HttpServlet.class.getName(), "(alias=*)")) {
                String alias = s.properties().get("alias").toString();
                if (sub.equals(alias) || sub.startsWith(alias + "/")) {
                    HttpServlet servlet = (HttpServlet) s.object();
                    if (initialised.add(servlet)) {
                        // Each module servlet is initialised only when its first request arrives,
                        // and it is handed the dispatcher's own ServletConfig. Its getServletName,
                        // init parameters and ServletContext are therefore the dispatcher's. A
                        // servlet container, by contrast, gives every servlet a ServletConfig of
                        // its own.
                        servlet.init(getServletConfig());
                    }
                    servlet.service(new HttpServletRequestWrapper(req) {
                        @Override
                        public String getServletPath() {
                            return "/modules" + alias;
                        }

                        @Override
                        public String getPathInfo() {
                            return sub.length() > alias.length() ? sub.substring(alias.length()) : null;
                        }
                    }, resp);
                    return;
                }
            }
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }

        /**
         * The stock login (and the stand-in of the SAML connector, which signs in the same way): a form on GET, unless
         * a LoginUrlProvider names another login URL for a visitor; on POST, the user goes into the session and the
         * login event is posted.
         */
        private void login(HttpServletRequest req, HttpServletResponse resp, String path) throws IOException {
            String ctx = req.getContextPath();
            if (!"POST".equals(req.getMethod()) && path.equals("/cms/login") && req.getParameter("loginError") == null
                    && SelvenoUserManagerService.isGuest(JCRSessionFactory.getInstance().getCurrentUser())) {
                for (LoginUrlProvider provider : registry.all(LoginUrlProvider.class)) {
                    String url = provider.hasCustomLoginUrl() ? provider.getLoginUrl(req) : null;
                    if (url != null) {
                        resp.sendRedirect(url);
                        return;
                    }
                }
            }
            if (!"POST".equals(req.getMethod()) || req.getParameter("username") == null) {
                resp.setContentType("text/html;charset=UTF-8");
                resp.getWriter().write("<!DOCTYPE html><html><body><form method=\"post\" action=\"" + ctx + path + "\">"
                        + "<input name=\"username\"><input type=\"password\" name=\"password\">"
                        + "<input type=\"hidden\" name=\"redirect\" value=\"" + escape(req.getParameter("redirect")) + "\">"
                        + "<button type=\"submit\">Login</button></form></body></html>");
                return;
            }
            String username = req.getParameter("username");
            if (!Users.get().checkPassword(username, req.getParameter("password"))) {
                String failure = safe(req.getParameter("failureRedirect"), ctx + path);
                resp.sendRedirect(failure + (failure.contains("?") ? "&" : "?") + "loginError=bad_password");
                return;
            }
            SelvenoUser user = Users.get().user(username);
            req.getSession(true).setAttribute(SESSION_USER, user);
            EventAdmin events = registry.find(EventAdmin.class, null);
            if (events != null) {
                Map<String, Object> props = new HashMap<>();
                props.put("user", user);
                props.put("username", user.getUsername());
                events.postEvent(new Event(LOGIN_TOPIC, props));
            }
            resp.sendRedirect(safe(req.getParameter("redirect"), ctx + "/"));
        }
    }

    /**
     * The choices an edit form offers for a property: GET {@code nodeType}, {@code property}, {@code locale} and the
     * path of the node edited ({@code node}) or of the parent of the node being created ({@code parent}). Each
     * {@code choicelist[key]} option of the definition goes through the initializer service of that key.
     */
    private void choiceList(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Locale locale = req.getParameter("locale") == null ? Locale.ENGLISH : Locale.forLanguageTag(req.getParameter("locale").replace('_', '-'));
        try {
            JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession("default", locale);
            ExtendedPropertyDefinition definition = null;
            for (PropertyDefinition d : NodeTypeRegistry.getInstance().getNodeType(req.getParameter("nodeType")).getPropertyDefinitions()) {
                if (d.getName().equals(req.getParameter("property"))) {
                    definition = (ExtendedPropertyDefinition) d;
                }
            }
            if (definition == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such property");
                return;
            }
            Map<String, Object> context = new HashMap<>();
            for (String key : new String[] {"node", "parent"}) {
                if (req.getParameter(key) != null) {
                    context.put(key.equals("node") ? "contextNode" : "contextParent", session.getNode(req.getParameter(key)));
                }
            }
            List<ChoiceListValue> values = new ArrayList<>();
            for (Map.Entry<String, String> option : definition.getSelectorOptions().entrySet()) {
                for (ModuleChoiceListInitializer initializer : registry.all(ModuleChoiceListInitializer.class)) {
                    if (option.getKey().equals(initializer.getKey())) {
                        values = initializer.getChoiceListValues(definition, option.getValue(), values, locale, context);
                    }
                }
            }
            org.json.JSONArray json = new org.json.JSONArray();
            values.forEach(v -> json.put(new org.json.JSONObject().put("value", v.getStringValue()).put("displayName", v.getDisplayName())));
            resp.setContentType("application/json;charset=UTF-8");
            resp.getWriter().write(json.toString());
        } catch (javax.jcr.RepositoryException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        }
    }

    /**
     * A render action: POST {@code /cms/render/<workspace>/<lang><node path>.<actionName>.do} runs the {@link Action}
     * service of that name on the node, read as the current user (404 when either is missing);
     * SelvenoForbiddenAccessException gives 403.
     */
    private void renderAction(HttpServletRequest req, HttpServletResponse resp, String path) throws IOException {
        String[] parts = path.substring("/cms/render/".length()).split("/", 3);
        int dot = parts.length < 3 ? -1 : parts[2].lastIndexOf('.', parts[2].length() - 4);
        String name = dot < 0 ? "" : parts[2].substring(dot + 1, parts[2].length() - 3);
        Action action = registry.all(Action.class).stream().filter(a -> name.equals(a.getName())).findFirst().orElse(null);
        if (action == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such action");
            return;
        }
        if (!"POST".equals(req.getMethod())) {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        try {
            JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession(parts[0],
                    Locale.forLanguageTag(parts[1].replace('_', '-')));
            Resource resource = new Resource(session.getNode("/" + parts[2].substring(0, dot)));
            Map<String, List<String>> parameters = new HashMap<>();
            req.getParameterMap().forEach((k, v) -> parameters.put(k, List.of(v)));
            ActionResult result = action.doExecute(req, new RenderContext(resp), resource, session, parameters, new URLResolver());
            if (!resp.isCommitted()) {
                resp.setStatus(result.getResultCode());
            }
        } catch (SelvenoForbiddenAccessException e) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        } catch (javax.jcr.PathNotFoundException | javax.jcr.NoSuchWorkspaceException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Signs out; without a redirect, to the URL a LogoutUrlProvider names, else to the context root. */
    private void logout(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (req.getParameter("redirect") == null) {
            for (LogoutUrlProvider provider : registry.all(LogoutUrlProvider.class)) {
                String url = provider.hasCustomLogoutUrl() ? provider.getLogoutUrl(req) : null;
                if (url != null) {
                    resp.sendRedirect(url);
                    return;
                }
            }
        }
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        resp.sendRedirect(safe(req.getParameter("redirect"), req.getContextPath() + "/"));
    }

    /** A local redirect target, else the fallback. */
    static String safe(String target, String fallback) {
        return target != null && target.startsWith("/") && !target.startsWith("//") && !target.contains("\\") ? target : fallback;
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
