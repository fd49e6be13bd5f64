/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.modules.mcp.spi.tool;

import java.util.Map;

public interface ToolAudit {
    void recordEvent(String eventType, Map<String, Object> details);
}
