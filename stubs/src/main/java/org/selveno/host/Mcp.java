/* Stand-in of the Selveno platform (stubs/): the MCP endpoint, JSON-RPC 2.0 over the SelvenoMcpTool services. */
package org.selveno.host;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.selveno.modules.mcp.spi.tool.SelvenoMcpTool;
import org.selveno.modules.mcp.spi.tool.ToolContext;
import org.selveno.modules.mcp.spi.tool.ToolResult;
import org.selveno.modules.mcp.spi.tool.ToolSafety;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.usermanager.SelvenoUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POST a JSON-RPC 2.0 request: {@code initialize}, {@code tools/list} (every registered tool's name, description, input
 * schema, safety hints and tags) or {@code tools/call} ({@code name}, {@code arguments}), which runs the tool as the
 * signed-in caller, on this request's thread, with the request in its context. Audit events are logged.
 */
final class Mcp extends HttpServlet {
    private static final Logger LOG = LoggerFactory.getLogger(Mcp.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private final transient Registry registry;

    Mcp(Registry registry) {
        this.registry = registry;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JsonNode call;
        try {
            call = JSON.readTree(req.getInputStream());
        } catch (IOException e) {
            call = null;
        }
        ObjectNode answer = JSON.createObjectNode().put("jsonrpc", "2.0");
        answer.set("id", call == null ? null : call.get("id"));
        String method = call == null ? "" : call.path("method").asText();
        JsonNode params = call == null ? JSON.createObjectNode() : call.path("params");
        // Notifications such as notifications/initialized, which carry no id, get a Method not
        // found answer here, while JSON-RPC 2.0 forbids any reply to a notification; ping, which
        // MCP answers with an empty result, gets the same error.
        switch (method) {
            case "initialize" -> answer.putObject("result").put("protocolVersion", "2025-06-18")
                    .<ObjectNode>set("capabilities", JSON.createObjectNode().set("tools", JSON.createObjectNode()))
                    .putObject("serverInfo").put("name", "selveno-stand-in").put("version", "1.0");
            case "tools/list" -> answer.putObject("result").set("tools", list());
            case "tools/call" -> {
                SelvenoMcpTool tool = registry.all(SelvenoMcpTool.class).stream()
                        .filter(t -> t.name().equals(params.path("name").asText())).findFirst().orElse(null);
                if (tool == null) {
                    answer.putObject("error").put("code", -32602).put("message", "Unknown tool: " + params.path("name").asText());
                } else {
                    answer.set("result", call(tool, params.get("arguments"), req));
                }
            }
            default -> answer.putObject("error").put("code", call == null ? -32700 : -32601)
                    .put("message", call == null ? "Parse error" : "Method not found: " + method);
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getOutputStream().write(JSON.writeValueAsBytes(answer));
    }

    private ArrayNode list() {
        ArrayNode tools = JSON.createArrayNode();
        for (SelvenoMcpTool tool : registry.all(SelvenoMcpTool.class)) {
            ObjectNode t = tools.addObject().put("name", tool.name()).put("description", tool.description());
            t.set("inputSchema", tool.inputSchema());
            t.putObject("annotations").put("readOnlyHint", tool.safety() == ToolSafety.READ_ONLY)
                    .put("destructiveHint", tool.safety() == ToolSafety.DESTRUCTIVE);
            tool.tags().stream().sorted().forEach(t.putArray("tags")::add);
        }
        return tools;
    }

    private static ObjectNode call(SelvenoMcpTool tool, JsonNode arguments, HttpServletRequest req) throws IOException {
        SelvenoUser caller = JCRSessionFactory.getInstance().getCurrentUser();
        ToolContext ctx = new ToolContext(caller == null ? null : caller.getUsername(), "default", req.getLocale(), Optional.of(req),
                (type, details) -> LOG.info("audit {} {}", type, details));
        ToolResult result = tool.execute(arguments == null || arguments.isNull() ? JSON.createObjectNode() : arguments, ctx);
        ObjectNode answer = JSON.createObjectNode();
        if (result.isOk()) {
            answer.putArray("content").addObject().put("type", "text").put("text", JSON.writeValueAsString(result.value()));
            answer.set("structuredContent", result.value().isObject() ? result.value()
                    : JSON.createObjectNode().set("value", result.value()));
            answer.put("isError", false);
        } else {
            ToolResult.ToolError e = result.error();
            answer.putArray("content").addObject().put("type", "text").put("text", e.code() + ": " + e.message());
            answer.putObject("structuredContent").putObject("error").put("code", e.code()).put("message", e.message())
                    .put("hint", e.hint());
            answer.put("isError", true);
        }
        return answer;
    }
}
