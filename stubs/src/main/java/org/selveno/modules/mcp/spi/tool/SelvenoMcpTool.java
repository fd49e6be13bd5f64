/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.modules.mcp.spi.tool;

import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

/** An MCP tool; the host lists and calls every service of this type at /modules/mcp. */
public interface SelvenoMcpTool {
    String name();

    String description();

    JsonNode inputSchema();

    ToolSafety safety();

    Set<String> tags();

    ToolResult execute(JsonNode input, ToolContext ctx);
}
