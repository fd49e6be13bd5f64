package org.selveno.community.mcp.tools;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.selveno.community.mcp.LogSupport;
import org.selveno.community.mcp.access.CommunityMcpAccess;
import org.selveno.modules.mcp.spi.tool.SelvenoMcpTool;
import org.selveno.modules.mcp.spi.tool.ToolContext;
import org.selveno.modules.mcp.spi.tool.ToolResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for every {@code community.*} tool: name, input schema, tags and the shared execution
 * skeleton (access check, then the tool body, then the audit entry).
 *
 * <p><b>Audit contract.</b> Every {@code execute} call produces an audit entry through
 * {@link ToolSupport#audited}: subclasses implement {@link #doExecute} and must not audit
 * themselves. Parameter-validation defects are returned as structured {@link ToolResult} errors.
 */
abstract class AbstractCommunityTool implements SelvenoMcpTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCommunityTool.class);

    private final String name;
    private final JsonNode schema;

    protected AbstractCommunityTool(String name) {
        this.name = name;
        // The schema is loaded once, when the tool is constructed, and the same node is returned
        // by every inputSchema call.
        this.schema = ToolSupport.loadSchema(name);
    }

    @Override
    public final String name() {
        return name;
    }

    @Override
    public final JsonNode inputSchema() {
        return schema;
    }

    @Override
    public Set<String> tags() {
        return Set.of("community");
    }

    @Override
    public final ToolResult execute(JsonNode input, ToolContext ctx) {
        // The access check runs first; a refusal is audited without details.
        Optional<ToolResult> denied = CommunityMcpAccess.requireAccess(ctx);
        // A refused call never reaches doExecute or auditDetails, so its audit entry carries no
        // parameters.
        if (denied.isPresent()) {
            return ToolSupport.audited(ctx, name, denied.get(), Map.of());
        }
        ToolResult result = null;
        // Set on every path that yields a result, including the stack-overflow branch. The finally
        // block therefore audits only a throwable that escapes doExecute, and that throwable then
        // propagates past the final audit.
        boolean completed = false;
        try {
            result = doExecute(input, ctx);
            completed = true;
        } catch (StackOverflowError overflow) {
            // A request that nests past the stack is reported as an error result.
            LOGGER.error("{} exhausted the stack for user='{}'",
                    name, LogSupport.clean(ctx.username()), overflow);
            result = ToolResult.error("internal", "The request could not be processed.",
                    "Simplify the request (less nesting) and retry once, then report the failure.");
            completed = true;
        } finally {
            if (!completed) {
                // An unexpected throwable still gets an audit entry before it propagates.
                ToolSupport.audited(ctx, name, ToolResult.error("internal",
                        "The tool failed.", "See the Selveno logs."), Map.of());
            }
        }
        // Details come from the raw input, which doExecute may have rejected, so auditDetails must
        // tolerate input of any shape.
        return ToolSupport.audited(ctx, name, result, auditDetails(input));
    }

    /**
     * The tool body: validate parameters and return the result.
     * Implementations return {@link ToolResult#error} for parameter defects.
     */
    protected abstract ToolResult doExecute(JsonNode input, ToolContext ctx);

    /** Key parameters for the audit log. Optional. */
    protected Map<String, Object> auditDetails(JsonNode input) {
        return Map.of();
    }
}
