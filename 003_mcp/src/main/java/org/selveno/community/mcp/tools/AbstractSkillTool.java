/*
 * Stores the skill service for subclasses, marks every subclass read-only, and adds a reads-ugc
 * tag to the parent's community tag.
 */
package org.selveno.community.mcp.tools;

import java.util.Set;

import org.selveno.community.mcp.McpSkillService;
import org.selveno.modules.mcp.spi.tool.ToolSafety;

/** Base for tools backed by the skill service (read-only, UGC-tagged). */
abstract class AbstractSkillTool extends AbstractCommunityTool {

    protected final McpSkillService skillService;

    protected AbstractSkillTool(String name, McpSkillService skillService) {
        super(name);
        this.skillService = skillService;
    }

    @Override
    public ToolSafety safety() {
        return ToolSafety.READ_ONLY;
    }

    @Override
    public Set<String> tags() {
        // This set replaces the parent's set rather than adding to it, so community must be listed
        // again here.
        return Set.of("community", "reads-ugc");
    }
}
