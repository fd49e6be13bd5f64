package org.selveno.community.mcp.access;

import java.util.Optional;

import javax.jcr.RepositoryException;
import javax.servlet.ServletRequest;

import org.selveno.community.mcp.LogSupport;
import org.selveno.modules.mcp.spi.tool.ToolContext;
import org.selveno.modules.mcp.spi.tool.ToolResult;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.usermanager.SelvenoUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The access control shared by the community tools: <b>who</b> may call them and from
 * <b>which credentials</b>.
 *
 * <p>Two checks, both failing closed:
 * <ol>
 *   <li><b>Administrator-only</b>: the bound caller must hold {@link #REQUIRED_PERMISSION} on
 *       the workspace root, checked through {@link JCRTemplate} as that caller in the resolved
 *       workspace and locale.</li>
 *   <li><b>Explicit {@code Authorization} header</b> (API token or Basic): a call authenticated
 *       only by a session cookie is refused.</li>
 * </ol>
 *
 * <p>A refusal is returned as a {@code forbidden} tool error with a fixed message and hint; the
 * failed condition, the user and the client IP are logged on the server.
 */
public final class CommunityMcpAccess {

    /** Permission the caller must hold on the workspace root. */
    static final String REQUIRED_PERMISSION = "admin";

    private static final Logger LOGGER = LoggerFactory.getLogger(CommunityMcpAccess.class);
    private static final String UNKNOWN_IP = "unknown";

    /** The one credential header the community tools accept as explicit authentication. */
    private static final String AUTHORIZATION_HEADER = "Authorization";

    /** Message and hint shown for every explicit-credential refusal. */
    static final String MESSAGE_NO_CREDENTIALS =
            "The community tools require an explicit Authorization header (API token or Basic): a"
            + " call authenticated only by a session cookie is refused.";
    static final String HINT_NO_CREDENTIALS =
            "Configure the MCP client to send 'Authorization: APIToken <token>' (or Basic"
            + " credentials) with every request instead of relying on a browser session, then"
            + " retry.";

    private CommunityMcpAccess() {
    }

    /**
     * The caller's identity — the user bound to the current thread — but only when it is the
     * identity the tool was invoked as. Empty when nothing is bound, or when the bound user
     * does not match {@link ToolContext#username()}: fail closed.
     */
    public static Optional<SelvenoUser> boundCaller(ToolContext ctx) {
        // The bound user must be the same user the tool was invoked as. A null username in the
        // context never matches, so the caller is empty and every check that uses it refuses.
        SelvenoUser bound = JCRSessionFactory.getInstance().getCurrentUser();
        if (bound != null && ctx.username() != null && ctx.username().equals(bound.getUsername())) {
            return Optional.of(bound);
        }
        return Optional.empty();
    }

    /**
     * Require that the bound caller holds {@link #REQUIRED_PERMISSION} on the workspace root.
     * Returns empty when permitted, else a uniform {@code forbidden} error. A missing caller or a
     * failing check is a refusal.
     */
    public static Optional<ToolResult> requireAdministrator(ToolContext ctx) {
        String username = LogSupport.clean(ctx.username());
        // Starts as false so that both the missing-caller branch and the exception branch fall
        // through to the refusal below.
        boolean allowed = false;
        try {
            Optional<SelvenoUser> caller = boundCaller(ctx);
            if (caller.isPresent()) {
                // The permission is evaluated as the caller, in the workspace and locale of the
                // tool context, on the root node only. It is not evaluated under a system session.
                allowed = JCRTemplate.getInstance().doExecute(caller.get(), ctx.workspace(),
                        ctx.locale(), s -> s.getRootNode().hasPermission(REQUIRED_PERMISSION));
            } else {
                LOGGER.warn("Community MCP caller identity is not bound for user='{}'; denying",
                        username);
            }
        } catch (RepositoryException | RuntimeException ex) {
            LOGGER.warn("Community MCP permission check failed for user='{}'; denying",
                    username, ex);
        }
        if (allowed) {
            return Optional.empty();
        }
        // The IP is looked up only on refusal, for the audit log line.
        String ip = clientIp(ctx);
        LOGGER.warn("Community MCP tool refused: user='{}' is not a server administrator, ip='{}'",
                username, ip);
        return Optional.of(ToolResult.error("forbidden",
                "The community tools are restricted to server administrators.",
                "Use the built-in mcp-server tools instead, or ask an administrator to run this"
                + " operation."));
    }

    /**
     * Require a non-blank {@code Authorization} header on the request: present means an explicit
     * credential (API token or Basic) was sent; absent means the caller relied on the browser
     * session only. Returns empty when permitted, else a uniform {@code forbidden} error. A
     * missing request is treated as the session-only case.
     */
    public static Optional<ToolResult> requireExplicitCredentials(ToolContext ctx) {
        // A header that is present but blank counts as absent. When no request is bound the map is
        // empty, so the call is refused as session-only.
        if (ctx.request().map(r -> r.getHeader(AUTHORIZATION_HEADER))
                .filter(h -> !h.isBlank()).isPresent()) {
            return Optional.empty();
        }
        // The guard avoids cleaning the username and looking up the IP when WARN is disabled.
        if (LOGGER.isWarnEnabled()) {
            LOGGER.warn(
                    "Community MCP tool refused: user='{}' sent no Authorization header"
                    + " (session-only call), ip='{}'", LogSupport.clean(ctx.username()),
                    clientIp(ctx));
        }
        return Optional.of(ToolResult.error("forbidden", MESSAGE_NO_CREDENTIALS,
                HINT_NO_CREDENTIALS));
    }

    /**
     * Both community-tool checks in one call: {@link #requireAdministrator} (JCR permission)
     * first, then {@link #requireExplicitCredentials} (credential channel). Returns empty when
     * permitted, else the error to return.
     */
    public static Optional<ToolResult> requireAccess(ToolContext ctx) {
        // The administrator check runs first and short-circuits. When both checks fail, the caller
        // gets the administrator error and never sees the credential hint.
        Optional<ToolResult> notAdmin = requireAdministrator(ctx);
        return notAdmin.isPresent() ? notAdmin : requireExplicitCredentials(ctx);
    }

    /** Best-effort client IP for the audit log, or {@value #UNKNOWN_IP} when no request is bound. */
    public static String clientIp(ToolContext ctx) {
        return ctx.request().map(ServletRequest::getRemoteAddr).orElse(UNKNOWN_IP);
    }
}
