package org.selveno.community.mcp.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.selveno.community.mcp.LogSupport;
import org.selveno.modules.mcp.spi.tool.ToolContext;
import org.selveno.modules.mcp.spi.tool.ToolResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared scaffolding for the tool classes: schema resource loading and success/error audit recording.
 */
final class ToolSupport {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private static final Logger LOGGER = LoggerFactory.getLogger(ToolSupport.class);

    static final String EVENT_OK = "tool.execute.ok";
    static final String EVENT_ERROR = "tool.execute.error";

    static final String MESSAGE_GRAPHQL_UNAVAILABLE = "The Selveno GraphQL service is not available on this node.";
    static final String HINT_GRAPHQL_UNAVAILABLE =
            "Do not retry until an administrator has checked that graphql-dxm-provider is started; the "
                    + "GraphQL tools work again as soon as its servlet is available.";

    /**
     * Upper bound on caller-supplied text echoed back in messages, applied through sanitize.
     */
    static final int MAX_ECHO_CHARS = 300;

    private ToolSupport() {
        // utility class: never instantiated
    }

    /**
     * Logs a warning and returns the "unavailable" error given when the GraphQL servlet is absent.
     */
    static ToolResult graphQLUnavailable(String toolName, String username) {
        // The guard avoids cleaning the user name when warnings are disabled.
        if (LOGGER.isWarnEnabled()) {
            LOGGER.warn("{} refused for user='{}': the GraphQL servlet is not available",
                    toolName, LogSupport.clean(username));
        }
        return ToolResult.error("unavailable", MESSAGE_GRAPHQL_UNAVAILABLE, HINT_GRAPHQL_UNAVAILABLE);
    }

    /** Parses the bundled JSON Schema resource for {@code toolName}. */
    static JsonNode loadSchema(String toolName) {
        // The leading slash makes the path absolute, resolved from the bundle class loader root as
        // /schemas/<toolName>.json.
        return loadSchema(toolName, ToolSupport.class::getResourceAsStream);
    }

    /** {@link #loadSchema(String)} with an injectable resource lookup. */
    static JsonNode loadSchema(String toolName, Function<String, InputStream> opener) {
        String resource = "/schemas/" + toolName + ".json";
        try (InputStream in = opener.apply(resource)) {
            // A missing resource arrives as null. Try-with-resources skips closing a null
            // resource. The IllegalStateException is not an IOException, so it escapes the catch
            // below unchanged.
            if (in == null) {
                throw new IllegalStateException("Missing tool schema resource " + resource);
            }
            return MAPPER.readTree(in);
        } catch (IOException e) {
            // Wrapped as unchecked, so callers need not declare IOException.
            throw new UncheckedIOException("Unreadable tool schema resource " + resource, e);
        }
    }

    /**
     * Records the outcome of a tool call as an audit event carrying the tool name, the cleaned user name, the
     * error code on failure and the {@code extra} attributes. Audit failures are logged and swallowed.
     *
     * @param ctx       the MCP call context
     * @param toolName  the invoked tool
     * @param result    the produced result
     * @param extra     additional attributes
     * @return {@code result}, for call-site chaining
     */
    static ToolResult audited(ToolContext ctx, String toolName, ToolResult result, Map<String, Object> extra) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("tool", toolName);
        details.put("user", LogSupport.clean(ctx.username()));
        if (result.isError()) {
            details.put("code", result.error().code());
        }
        // Added last, so extra keys named "tool", "user" or "code" replace the values above. extra
        // must be non-null.
        details.putAll(extra);
        // Audit failures are logged only, and the result is returned unchanged.
        try {
            ctx.audit().recordEvent(result.isOk() ? EVENT_OK : EVENT_ERROR, details);
        } catch (RuntimeException ex) {
            LOGGER.error("Audit recording failed for tool='{}', details={}", toolName, details, ex);
        }
        return result;
    }

    /** Lowercase hexadecimal SHA-256 digest of {@code text}. */
    static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first. The 0xF mask discards sign
                // extension: byte -1 (0xFF) gives 15 and 15, so "ff". 32 bytes give 64 characters.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is mandatory on every JVM", e);
        }
    }

    /** Parses {@code body} as JSON, or {@code null} when it is null, blank or not valid JSON. */
    static JsonNode parseJsonOrNull(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            return MAPPER.readTree(body);
        } catch (IOException e) {
            // Invalid JSON returns null just like blank input, so callers cannot tell the two
            // apart.
            return null;
        }
    }

    /**
     * Replaces runs of control characters with a space, strips surrounding whitespace and truncates the result to
     * {@code maxChars} characters followed by an ellipsis; {@code null} becomes an empty string.
     */
    static String sanitize(String text, int maxChars) {
        if (text == null) {
            return "";
        }
        // Each run of ASCII control characters (0x00–0x1F and 0x7F) becomes one space. For
        // example, "a\r\nb" becomes "a b".
        String cleaned = text.replaceAll("\\p{Cntrl}+", " ").strip();
        // Lengths are counted in UTF-16 chars, and the ellipsis is added beyond the limit. With
        // maxChars 300, a 400-char input yields 301 characters.
        return cleaned.length() <= maxChars ? cleaned : cleaned.substring(0, maxChars) + "…";
    }

}
