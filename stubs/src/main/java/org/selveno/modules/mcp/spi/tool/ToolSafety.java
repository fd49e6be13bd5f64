/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.modules.mcp.spi.tool;

public enum ToolSafety {
    READ_ONLY,
    DESTRUCTIVE
}
