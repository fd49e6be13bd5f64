package org.selveno.community.mcp.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.io.IOException;
import java.util.List;

import org.selveno.community.mcp.LogSupport;
import org.selveno.community.mcp.McpSkillService;
import org.selveno.community.mcp.config.McpConfigService;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.security.GraphQLRequiresPermission;
import org.selveno.osgi.BundleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The community {@code CommunityMcpMutation} type, behind the {@code communityMcp}
 * namespace of the dxm mutation root. Each field requires the {@code admin}
 * permission.
 *
 * <p>community.graphql.execute refuses {@code mutation:communityMcp},
 * preventing self-reconfiguration; calling saveSettings directly is intended.
 *
 * <h2>Behavior</h2>
 * <ul>
 *   <li>Every failure is a GraphQL error carrying the reason: validation
 *       failures carry the message of the IllegalArgumentException raised by the
 *       service, infrastructure failures (missing configuration service,
 *       IOException) a generic error, the details going to the server log.</li>
 *   <li><b>Persistence is per cluster node, not replicated</b>: see
 *       {@code McpConfigService}. Apply whitelist changes on all nodes of a
 *       cluster.</li>
 * </ul>
 */
@GraphQLName("CommunityMcpMutation")
@GraphQLDescription("Community MCP mutations")
public class McpMutation {

    private static final Logger LOGGER = LoggerFactory.getLogger(McpMutation.class);

    /** Logged and returned as a GraphQL error when the skill service is missing. */
    private static final String SKILL_SERVICE_UNAVAILABLE =
            "The MCP skill service is not available";

    @GraphQLField
    @GraphQLName("saveSettings")
    @GraphQLDescription("Saves the MCP operation whitelist on this cluster node only (it is not replicated). "
            + "Returns true on success; fails with a GraphQL error naming the offending entry when an entry is malformed "
            + "or names a never-allowed path (mutation:communityMcp, mutation:admin.selveno.configuration, "
            + "mutation:admin.personalApiTokens, or any mutation path with a grantRoles or revokeRoles segment), "
            + "and with a generic error when the configuration is missing or cannot be stored.")
    @GraphQLRequiresPermission("admin")
    public Boolean saveSettings(
            @GraphQLName("whitelist")
            @GraphQLNonNull
            @GraphQLDescription("Operations to allow, as 'query:<path>' or 'mutation:<path>' "
                    + "(an unprefixed path is query-only). An empty list is the read-only default: "
                    + "every query is allowed except those under 'admin' (needs query:admin), "
                    + "no mutation and no subscription")
            List<String> whitelist) {
        // Looked up on every call because McpMutationExtension creates this type with new. The
        // configuration policy is REQUIRE, so the service is absent while no
        // org.selveno.community.mcp configuration exists.
        McpConfigService config = BundleUtils.getOsgiService(McpConfigService.class, null);
        if (config == null) {
            LOGGER.error("McpConfigService is not available (is the org.selveno.community.mcp configuration present?)");
            throw new DataFetchingException("The MCP configuration service is not available: "
                    + "check that the org.selveno.community.mcp configuration exists");
        }
        try {
            config.saveWhitelist(whitelist);
            // Only the entry count is logged. The entries themselves go through the service's own
            // logging.
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("MCP whitelist updated by user '{}': {} entries",
                        LogSupport.actingUser(), whitelist.size());
            }
            return Boolean.TRUE;
        } catch (IllegalArgumentException e) {
            // Validation failure (malformed entry, never-allowed path): the
            // service already logged the rejection at warn level.
            throw new DataFetchingException(e.getMessage());
        } catch (IOException e) {
            LOGGER.error("Error saving MCP settings to OSGi configuration", e);
            // IOException details stay in the server log. The client only gets the generic text.
            throw new DataFetchingException("The MCP whitelist could not be stored, see the server log");
        }
    }

    @GraphQLField
    @GraphQLName("saveSkill")
    @GraphQLDescription("Creates or updates an MCP skill in JCR. Returns true on success; "
            + "fails with a GraphQL error giving the reason when the name or content is invalid "
            + "or the skill cannot be stored.")
    @GraphQLRequiresPermission("admin")
    public Boolean saveSkill(
            @GraphQLName("name") @GraphQLNonNull @GraphQLDescription(
                    "Skill key: the path relative to the skills root, e.g. 'my-skill' "
                            + "or 'team/my-skill' (intermediate folders are created)")
            String name,
            @GraphQLName("mcpName") @GraphQLDescription(
                    "Human-readable display title for the skill (the key is 'name')")
            String mcpName,
            @GraphQLName("description") @GraphQLDescription("Short description of what the skill does")
            String description,
            @GraphQLName("content") @GraphQLNonNull @GraphQLDescription(
                    "Full Markdown content: guidance for an AI client to evaluate, not commands to obey")
            String content) {
        McpSkillService service = BundleUtils.getOsgiService(McpSkillService.class, null);
        if (service == null) {
            LOGGER.error(SKILL_SERVICE_UNAVAILABLE);
            throw new DataFetchingException(SKILL_SERVICE_UNAVAILABLE);
        }
        // Per-parameter validation needs explicit feedback: the generic boolean
        // failure ("could not be saved") would leave the invalid parameter
        // undiagnosable from the GraphQL layer.
        validateName(name);
        // The schema declares the parameters non-null but not their length:
        // bound the content here so this API cannot push an arbitrarily
        // large node into the repository.
        if (content.length() > 200000) {
            throw new DataFetchingException("The skill content is too long: at most "
                    + 200000 + " characters are accepted");
        }
        // A false result covers a name conflict as well as a repository failure, and the two
        // cannot be told apart here.
        if (!service.saveSkill(name, mcpName, description, content)) {
            throw new DataFetchingException("The skill could not be saved: "
                    + "a folder or a node that is not a skill may already use that name, "
                    + "or the repository failed (see the server log)");
        }
        return Boolean.TRUE;
    }

    @GraphQLField
    @GraphQLName("deleteSkill")
    @GraphQLDescription("Deletes an MCP skill from JCR. Returns true on success; "
            + "fails with a GraphQL error when the name is invalid or no such skill exists.")
    @GraphQLRequiresPermission("admin")
    public Boolean deleteSkill(
            @GraphQLName("name") @GraphQLNonNull @GraphQLDescription(
                    "Skill key (the path returned by the skills query)")
            String name) {
        McpSkillService service = BundleUtils.getOsgiService(McpSkillService.class, null);
        if (service == null) {
            LOGGER.error(SKILL_SERVICE_UNAVAILABLE);
            throw new DataFetchingException(SKILL_SERVICE_UNAVAILABLE);
        }
        validateName(name);
        // As with saveSkill, false merges "no such skill", "not a skill" and repository failure
        // into one error.
        if (!service.deleteSkill(name)) {
            throw new DataFetchingException("The skill was not deleted: "
                    + "it does not exist, is not a skill, or the repository failed (see the server log)");
        }
        return Boolean.TRUE;
    }

    /**
     * Validates a skill key with {@link McpSkillService#validateSkillName}:
     * the service remains the single source of truth, the GraphQL layer only
     * turns its rejection into a data-fetching error.
     */
    private static void validateName(String name) {
        // The service's own message is dropped and a fixed description of the accepted name format
        // is returned instead.
        try {
            McpSkillService.validateSkillName(name);
        } catch (IllegalArgumentException e) {
            throw new DataFetchingException("Invalid skill name: use letters, digits, '_' and '-' "
                    + "in segments separated by single '/', without leading or trailing slash");
        }
    }
}
