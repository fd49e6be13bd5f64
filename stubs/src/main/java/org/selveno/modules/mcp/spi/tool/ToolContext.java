/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.modules.mcp.spi.tool;

import java.util.Locale;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/** Who calls a tool, where, and through which HTTP request (empty without one). */
public record ToolContext(String username, String workspace, Locale locale, Optional<HttpServletRequest> request, ToolAudit audit) {
}
