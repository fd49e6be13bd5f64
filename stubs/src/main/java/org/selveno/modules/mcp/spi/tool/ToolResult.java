/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.modules.mcp.spi.tool;

import com.fasterxml.jackson.databind.JsonNode;

/** A tool's answer: a JSON value, or an error with a code, a message and a hint. */
public final class ToolResult {

    public record ToolError(String code, String message, String hint) {
    }

    private final JsonNode value;
    private final ToolError error;

    private ToolResult(JsonNode value, ToolError error) {
        this.value = value;
        this.error = error;
    }

    public static ToolResult ok(JsonNode value) {
        return new ToolResult(value, null);
    }

    public static ToolResult error(String code, String message, String hint) {
        return new ToolResult(null, new ToolError(code, message, hint));
    }

    public boolean isOk() {
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public JsonNode value() {
        return value;
    }

    public ToolError error() {
        return error;
    }
}
