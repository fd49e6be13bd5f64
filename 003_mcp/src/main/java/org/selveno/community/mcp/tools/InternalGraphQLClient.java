package org.selveno.community.mcp.tools;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.selveno.community.mcp.access.CommunityMcpAccess;
import org.selveno.modules.mcp.spi.tool.ToolContext;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.usermanager.SelvenoUser;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Issues GraphQL queries in-process against the GraphQL servlet registered by {@code graphql-dxm-provider}
 * under {@code component.name=graphql.kickstart.servlet.OsgiGraphQLHttpServlet}.
 *
 * <p>The servlet reference is {@link ReferenceCardinality#OPTIONAL}: when the servlet is not available, calls fail
 * with {@link ServletUnavailableException} instead of this component failing activation.
 */
@Component(service = InternalGraphQLClient.class)
public class InternalGraphQLClient {

    /**
     * One shared mapper, used only to serialize request payloads; Jackson mappers can be shared
     * across threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final int HTTP_OK = 200;
    private static final int HTTP_ERROR_THRESHOLD = 400;

    // 5 MB
    static final int MAX_RESPONSE_BYTES = 5 * 1024 * 1024;

    private static final Logger LOGGER = LoggerFactory.getLogger(InternalGraphQLClient.class);

    /**
     * Null when the servlet was not bound at construction time; execute checks it before doing
     * anything else.
     */
    private final HttpServlet graphQLServlet;

    @Activate
    public InternalGraphQLClient(@Reference(
            service = HttpServlet.class,
            target = "(component.name=graphql.kickstart.servlet.OsgiGraphQLHttpServlet)",
            // OPTIONAL + GREEDY: activation must not fail when the servlet is absent, and a newly registered
            // servlet is bound as soon as it appears.
            cardinality = ReferenceCardinality.OPTIONAL,
            policyOption = ReferencePolicyOption.GREEDY
    ) HttpServlet graphQLServlet) {
        this.graphQLServlet = graphQLServlet;
        if (graphQLServlet == null) {
            LOGGER.warn("The GraphQL servlet (component.name=graphql.kickstart.servlet.OsgiGraphQLHttpServlet) is not available: "
                    + "community.graphql.* calls will fail until graphql-dxm-provider provides it (was the component renamed by an upgrade?)");
        }
    }

    /** Thrown when the GraphQL servlet service is not bound. */
    public static final class ServletUnavailableException extends IOException {
        private static final long serialVersionUID = 1L;

        ServletUnavailableException() {
            super("The GraphQL servlet is not available");
        }
    }

    /** Thrown when the response exceeds {@link #MAX_RESPONSE_BYTES}. */
    public static final class ResponseTooLargeException extends IOException {
        private static final long serialVersionUID = 1L;

        ResponseTooLargeException() {
            super("The GraphQL response exceeds " + MAX_RESPONSE_BYTES + " bytes");
        }
    }

    /** HTTP status and body returned by the GraphQL servlet. */
    public static final class Response {

        private final int status;
        private final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public int status() {
            return status;
        }

        public String body() {
            return body;
        }

        /** True when the status is 400 or above. */
        public boolean isHttpError() {
            return status >= HTTP_ERROR_THRESHOLD;
        }
    }

    /**
     * Executes {@code query} against Selveno's local GraphQL servlet as the MCP caller bound through
     * {@link CommunityMcpAccess}.
     *
     * @param ctx       the MCP call context
     * @param query     GraphQL document to execute
     * @param variables GraphQL variables object, may be {@code null}
     * @return the HTTP status and body returned by the GraphQL servlet
     * @throws IOException      when the servlet is unavailable, the response is too large or serialization fails
     * @throws ServletException when invoking the GraphQL servlet fails
     */
    public Response execute(ToolContext ctx, String query, Object variables) throws IOException, ServletException {
        // Checked before the session user is touched, so an absent servlet never changes the
        // thread's current user.
        if (graphQLServlet == null) {
            throw new ServletUnavailableException();
        }
        // Failing here throws an IllegalStateException rather than an IOException, and no user
        // swap has happened yet.
        SelvenoUser caller = CommunityMcpAccess.boundCaller(ctx).orElseThrow(() ->
                new IllegalStateException("The MCP caller identity is not bound to this thread"));
        JCRSessionFactory sessionFactory = JCRSessionFactory.getInstance();
        // The previous user, possibly null, is saved and restored in finally, so the thread never
        // keeps the MCP caller as its current user, even when dispatch throws.
        SelvenoUser previous = sessionFactory.getCurrentUser();
        sessionFactory.setCurrentUser(caller);
        try {
            return dispatch(query, variables);
        } finally {
            sessionFactory.setCurrentUser(previous);
        }
    }

    private Response dispatch(String query, Object variables) throws IOException, ServletException {
        // Insertion order keeps "query" before "variables" in the JSON. A null variables object is
        // left out instead of being sent as null.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("query", query);
        if (variables != null) {
            payload.put("variables", variables);
        }
        byte[] requestBody = MAPPER.writeValueAsBytes(payload);
        CapturingResponse response = new CapturingResponse();
        // The servlet writes only into the in-memory response. Anything it does not set keeps the
        // defaults from CapturingResponse, such as status 200.
        graphQLServlet.service(new SyntheticPostRequest(requestBody), response);
        // Read the body first: it flushes the writer, so bytes still held there are counted against the cap.
        String body = response.body();
        // On overflow the truncated body is discarded and never returned.
        if (response.overflow) {
            throw new ResponseTooLargeException();
        }
        return new Response(response.status, body);
    }

    /**
     * Returns a no-op proxy for {@code type}: boolean methods return {@code false}, int and long methods {@code 0},
     * everything else {@code null}.
     */
    private static <T> T noOp(Class<T> type) {
        // Used as the wrapped delegate so that every request or response method not overridden
        // below returns a default value. The wrappers need a non-null delegate.
        return type.cast(Proxy.newProxyInstance(InternalGraphQLClient.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    Class<?> rt = method.getReturnType();
                    if (rt == boolean.class) return false;
                    if (rt == int.class) return 0;
                    if (rt == long.class) return 0L;
                    return null;
                }));
    }

    /** Synthetic POST request carrying a pre-serialized GraphQL body; every getter not listed returns no value. */
    private static final class SyntheticPostRequest extends HttpServletRequestWrapper {

        private final byte[] body;
        private final Map<String, Object> attributes = new ConcurrentHashMap<>();

        SyntheticPostRequest(byte[] body) {
            super(noOp(HttpServletRequest.class));
            this.body = body;
        }

        @Override
        public String getMethod() {
            return "POST";
        }

        @Override
        public void setAttribute(String name, Object value) {
            // A null value means removal. This follows the servlet attribute rule and also keeps
            // nulls out of ConcurrentHashMap, which rejects them.
            if (value == null) {
                attributes.remove(name);
            } else {
                attributes.put(name, value);
            }
        }

        @Override
        public Object getAttribute(String name) {
            return attributes.get(name);
        }

        @Override
        public void removeAttribute(String name) {
            attributes.remove(name);
        }

        @Override
        public Enumeration<String> getAttributeNames() {
            // A snapshot of the names, so callers can remove attributes while they iterate.
            return Collections.enumeration(new ArrayList<>(attributes.keySet()));
        }

        @Override
        public String getContentType() {
            return CONTENT_TYPE_JSON;
        }

        @Override
        public String getCharacterEncoding() {
            return StandardCharsets.UTF_8.name();
        }

        @Override
        public int getContentLength() {
            // Length in bytes of the UTF-8 JSON payload, not in characters.
            return body.length;
        }

        @Override
        public long getContentLengthLong() {
            return body.length;
        }

        @Override
        public String getHeader(String name) {
            if (HEADER_CONTENT_TYPE.equalsIgnoreCase(name)) {
                return CONTENT_TYPE_JSON;
            }
            return null;
        }

        @Override
        public Enumeration<String> getHeaders(String name) {
            String value = getHeader(name);
            return value == null ? Collections.emptyEnumeration() : Collections.enumeration(List.of(value));
        }

        @Override
        public Enumeration<String> getHeaderNames() {
            // Only Content-Type is ever reported, matching getHeader.
            return Collections.enumeration(List.of(HEADER_CONTENT_TYPE));
        }

        @Override
        public ServletInputStream getInputStream() {
            // Each call starts a fresh stream at the first byte. getInputStream and getReader each
            // read the whole body independently.
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public int read() {
                    return in.read();
                }

                @Override
                public boolean isFinished() {
                    // True once every byte has been read. An empty body counts as finished at
                    // once.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    // synchronous stream: nothing to notify
                }
            };
        }

        @Override
        public BufferedReader getReader() {
            return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8));
        }

        @Override
        public boolean isAsyncSupported() {
            // Unsupported, so the servlet has to finish inside service(), and dispatch reads the
            // captured body right after it returns.
            return false;
        }
    }

    /** Captures the status and body produced by the servlet in memory. */
    private static final class CapturingResponse extends HttpServletResponseWrapper {

        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private PrintWriter writer;
        /**
         * Kept at 200 when the servlet never sets a status.
         */
        private int status = HTTP_OK;
        private boolean overflow;

        CapturingResponse() {
            super(noOp(HttpServletResponse.class));
        }

        String body() {
            if (writer != null) {
                // The writer's encoder may still hold characters. Flushing pushes them through
                // hasRoom, so they count against the cap.
                writer.flush();
            }
            return buffer.toString(StandardCharsets.UTF_8);
        }

        @Override
        public void setStatus(int sc) {
            status = sc;
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public void sendError(int sc) {
            // Only the status is recorded. No error page is produced, and the body stays as
            // written.
            status = sc;
        }

        @Override
        public void sendError(int sc, String msg) {
            status = sc;
        }

        @Override
        public String getCharacterEncoding() {
            return StandardCharsets.UTF_8.name();
        }

        @Override
        public ServletOutputStream getOutputStream() {
            return new ServletOutputStream() {
                @Override
                public void write(int b) {
                    // A write that does not fit is dropped rather than thrown, so the servlet
                    // finishes normally and the overflow is reported afterwards.
                    if (hasRoom(1)) {
                        buffer.write(b);
                    }
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    if (hasRoom(len)) {
                        buffer.write(b, off, len);
                    }
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    // synchronous stream: nothing to notify
                }
            };
        }

        /**
         * Returns whether {@code len} more bytes fit under {@link #MAX_RESPONSE_BYTES}. Once a write does not fit,
         * the response is flagged as overflowing and every later write is dropped.
         */
        private boolean hasRoom(int len) {
            // The long cast keeps size + len from overflowing int. For example, a size of 5242879
            // plus len 2 gives 5242881, which is above the 5242880 cap, so the write is flagged.
            // After the first overflow, even zero-length writes are refused.
            if (overflow || (long) buffer.size() + len > MAX_RESPONSE_BYTES) {
                overflow = true;
                return false;
            }
            return true;
        }

        @Override
        public PrintWriter getWriter() {
            // Created once and reused, so body() flushes the same writer the servlet wrote to.
            if (writer == null) {
                // Subject to the same size cap as getOutputStream().
                writer = new PrintWriter(new OutputStreamWriter(new OutputStream() {
                    @Override
                    public void write(int b) {
                        if (hasRoom(1)) {
                            buffer.write(b);
                        }
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                        if (hasRoom(len)) {
                            buffer.write(b, off, len);
                        }
                    }
                }, StandardCharsets.UTF_8));
            }
            return writer;
        }

        @Override
        public void setContentLength(int len) {
            // Ignored: the body is captured in memory.
        }

        @Override
        public void setContentLengthLong(long len) {
            // Ignored (see setContentLength).
        }
    }
}
