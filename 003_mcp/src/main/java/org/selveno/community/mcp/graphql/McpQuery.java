/*
 * Serves two admin-only GraphQL fields from OSGi services looked up on each call: the configured
 * whitelist from the MCP configuration service, and the skill list from the skill service. Skill
 * headers are wrapped in a small type exposing only key, title and description, so content never
 * goes through this query. A missing service ends the field with a fetching error rather than an
 * empty result.
 */
package org.selveno.community.mcp.graphql;

import java.util.ArrayList;
import java.util.List;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import org.selveno.community.mcp.McpSkillService;
import org.selveno.community.mcp.config.McpConfigService;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.security.GraphQLRequiresPermission;
import org.selveno.osgi.BundleUtils;

/**
 * The read side of the community MCP settings: the whitelist and the skills. Each field requires {@code admin}.
 */
@GraphQLName("CommunityMcpQuery")
@GraphQLDescription("Community MCP queries")
public class McpQuery {

    @GraphQLField
    @GraphQLName("whitelist")
    @GraphQLDescription("The configured operation whitelist of community.graphql.execute; empty is the read-only default")
    @GraphQLRequiresPermission("admin")
    public List<String> getWhitelist() {
        McpConfigService config = BundleUtils.getOsgiService(McpConfigService.class, null);
        // An absent service becomes an error, so an empty list here means the service returned an
        // empty whitelist.
        if (config == null) {
            throw new DataFetchingException("The MCP configuration service is not available: "
                    + "check that the org.selveno.community.mcp configuration exists");
        }
        // Returned in a new list, so the field does not hand out the service's own collection.
        return new ArrayList<>(config.getWhitelist());
    }

    @GraphQLField
    @GraphQLName("skills")
    @GraphQLDescription("The MCP skills, without their content")
    @GraphQLRequiresPermission("admin")
    public List<Skill> getSkills() {
        McpSkillService service = BundleUtils.getOsgiService(McpSkillService.class, null);
        if (service == null) {
            throw new DataFetchingException("The MCP skill service is not available");
        }
        List<Skill> skills = new ArrayList<>();
        // Order follows listSkillHeaders, which sorts by key.
        for (McpSkillService.SkillEntry e : service.listSkillHeaders()) {
            skills.add(new Skill(e));
        }
        return skills;
    }

    /** A skill as listed: its key, display title and description. */
    @GraphQLName("CommunityMcpSkill")
    public static class Skill {
        /**
         * The wrapped header; its content field is null in listings and has no getter here.
         */
        private final McpSkillService.SkillEntry entry;

        Skill(McpSkillService.SkillEntry entry) {
            this.entry = entry;
        }

        @GraphQLField
        @GraphQLName("name")
        @GraphQLDescription("The skill key, relative to the skills root")
        public String getName() {
            // The full key relative to the skills root, folders included, such as team/review.
            return entry.path;
        }

        @GraphQLField
        @GraphQLName("mcpName")
        public String getMcpName() {
            return entry.mcpName;
        }

        @GraphQLField
        @GraphQLName("description")
        public String getDescription() {
            return entry.description;
        }
    }
}
