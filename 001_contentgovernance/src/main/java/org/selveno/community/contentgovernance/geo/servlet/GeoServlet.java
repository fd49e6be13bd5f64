package org.selveno.community.contentgovernance.geo.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.selveno.community.contentgovernance.geo.util.SiteScope;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;

/**
 * What the GEO readiness servlets share: JSON answers and errors ({@code {"error": message}}), the signed-in
 * user, well-formed paths and languages, the dashboard access, bounded JSON bodies and per-key rate limits.
 */
public abstract class GeoServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** The site permission that opens the dashboard, the one that opens the audits. */
    static final String DASHBOARD_PERMISSION = "jContentAccess";

    /** The calls of each key within its window. */
    private final transient Map<String, Deque<Long>> calls = new HashMap<>();

    /** Answers {@code {"error": message}} with that status. */
    protected static void deny(HttpServletResponse resp, int status, String message) throws IOException {
        writeJson(resp, status, new JSONObject().put("error", message));
    }

    protected static void writeJson(HttpServletResponse resp, int status, JSONObject body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(body.toString());
    }

    /** The signed-in user, or null once 401 is answered for a visitor. */
    protected SelvenoUser requireUser(HttpServletResponse resp) throws IOException {
        SelvenoUser user = JCRSessionFactory.getInstance().getCurrentUser();
        if (user == null || SelvenoUserManagerService.isGuest(user)) {
            deny(resp, 401, "authentication required");
            return null;
        }
        return user;
    }

    /** True for a path under /sites/ without "..", and a language tag; else false once 400 is answered. */
    protected boolean isWellFormed(String path, String language, HttpServletResponse resp) throws IOException {
        if (path == null || !path.startsWith("/sites/") || path.contains("..") || !SiteScope.isLanguage(language)) {
            deny(resp, 400, "invalid path or language");
            return false;
        }
        return true;
    }

    /**
     * The {@code path} of the request once the signed-in caller may open the dashboard of its site, else null once
     * the refusal is answered.
     */
    protected String requireDashboard(HttpServletRequest req, HttpServletResponse resp) throws IOException, RepositoryException {
        String path = req.getParameter("path");
        if (requireUser(resp) == null || !isWellFormed(path, req.getParameter("language"), resp)) {
            return null;
        }
        try {
            JCRNodeWrapper node = JCRSessionFactory.getInstance().getCurrentUserSession("default").getNode(path);
            JCRSiteNode site = node.getResolveSite();
            if (site != null && site.hasPermission(DASHBOARD_PERMISSION)) {
                return path;
            }
        } catch (PathNotFoundException e) {
            // answered below, as for a site without the permission
        }
        deny(resp, 403, "cannot read node");
        return null;
    }

    /** The JSON object of the body, or null once 413 (over maxBytes) or 400 (not a JSON object) is answered. */
    protected JSONObject jsonBody(HttpServletRequest req, HttpServletResponse resp, int maxBytes) throws IOException {
        byte[] body;
        try (InputStream in = req.getInputStream()) {
            body = in.readNBytes(maxBytes + 1);
        }
        if (body.length > maxBytes) {
            deny(resp, 413, "request too large");
            return null;
        }
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            deny(resp, 400, "invalid JSON");
            return null;
        }
    }

    /** Records a call of the key; false once more than max calls fall within the last windowMs. */
    protected boolean rateLimitOk(String key, long windowMs, int max) {
        long now = System.currentTimeMillis();
        synchronized (calls) {
            Deque<Long> times = calls.computeIfAbsent(key, k -> new ArrayDeque<>());
            while (!times.isEmpty() && times.peekFirst() <= now - windowMs) {
                times.pollFirst();
            }
            times.addLast(now);
            return times.size() <= max;
        }
    }
}
