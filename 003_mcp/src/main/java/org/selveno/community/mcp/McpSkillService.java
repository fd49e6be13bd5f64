/*
 * Keeps MCP skills as JCR nodes below /settings/mcp-skills and uses a system session for every
 * read and write. A key with slashes maps to nested folder nodes, so team/review is the skill node
 * review inside the folder team. Saving creates the root and any missing folders. Reading and
 * deleting resolve root plus key directly, and listing walks the folders depth first. Repository
 * failures are logged and end as false, null or an empty list; malformed keys throw on save and
 * delete but give null on read.
 */
package org.selveno.community.mcp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.osgi.service.component.annotations.Component;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MCP skills: Markdown guidance stored in JCR under {@value #ROOT}, one node per skill, in folders by key
 * ({@code default/hello-selveno} is the skill {@code hello-selveno} of the folder {@code default}).
 */
@Component(service = McpSkillService.class, immediate = true)
public class McpSkillService {

    private static final Logger LOGGER = LoggerFactory.getLogger(McpSkillService.class);

    /**
     * Only its last segment is created when missing, under /settings, which must already exist.
     */
    static final String ROOT = "/settings/mcp-skills";
    static final String FOLDER_TYPE = "mcpnt:skillFolder";
    static final String SKILL_TYPE = "mcpnt:skill";
    /**
     * Example: default/hello-selveno matches, while a//b, /a, a/ and a.b do not, since each
     * segment needs one or more of the listed characters and '.' is not among them.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+(/[A-Za-z0-9_-]+)*");

    /** A skill: its key, display title, description and, except in headers, its Markdown content. */
    public static class SkillEntry {
        /**
         * Key relative to ROOT, such as team/review; listing sorts on it.
         */
        public String path;
        public String mcpName;
        public String description;
        /**
         * Null in entries built for listing.
         */
        public String content;
    }

    /**
     * Refuses a key that is not segments of letters, digits, '_' and '-' separated by single '/'.
     */
    public static void validateSkillName(String name) {
        // The null check comes first because Pattern.matcher throws NullPointerException for a
        // null input.
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid skill name: " + name);
        }
    }

    /**
     * Creates or updates the skill, with its folders; false when a folder or another node holds the key, or the
     * repository fails.
     */
    public boolean saveSkill(String name, String mcpName, String description, String content) {
        validateSkillName(name);
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                // Takes the existing root or adds it, splitting ROOT at its last '/' into the
                // parent /settings and the name mcp-skills.
                JCRNodeWrapper folder = session.nodeExists(ROOT) ? session.getNode(ROOT)
                        : session.getNode(ROOT.substring(0, ROOT.lastIndexOf('/')))
                                .addNode(ROOT.substring(ROOT.lastIndexOf('/') + 1), FOLDER_TYPE);
                // All segments but the last are folders; for team/review the loop walks or creates
                // team, and review becomes the skill.
                String[] segments = name.split("/");
                for (int i = 0; i < segments.length - 1; i++) {
                    // A missing folder is created and an existing folder is descended into; any
                    // other node there refuses the save with false, before session.save is
                    // reached.
                    if (!folder.hasNode(segments[i])) {
                        folder = folder.addNode(segments[i], FOLDER_TYPE);
                    } else if (folder.getNode(segments[i]).isNodeType(FOLDER_TYPE)) {
                        folder = folder.getNode(segments[i]);
                    } else {
                        return false;
                    }
                }
                String last = segments[segments.length - 1];
                // A node of another type under the final name, such as a folder, is never
                // overwritten: saving team while team/review exists returns false.
                if (folder.hasNode(last) && !folder.getNode(last).isNodeType(SKILL_TYPE)) {
                    return false;
                }
                // An update reuses the existing skill node and overwrites all three properties.
                JCRNodeWrapper skill = folder.hasNode(last) ? folder.getNode(last) : folder.addNode(last, SKILL_TYPE);
                skill.setProperty("mcpName", mcpName);
                skill.setProperty("description", description);
                skill.setProperty("content", content);
                // One save covers the new folders and the skill together.
                session.save();
                return true;
            });
        } catch (RepositoryException e) {
            // Exceptions from the callback and from the template end up here, and the caller only
            // sees false.
            LOGGER.error("The skill {} could not be saved", name, e);
            return false;
        }
    }

    /**
     * Deletes the skill; false when it does not exist, is not a skill, or the repository fails.
     */
    public boolean deleteSkill(String name) {
        // Throws for a malformed key, unlike getSkill, which returns null.
        validateSkillName(name);
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                // Null both for a missing node and for a folder, so a folder cannot be deleted
                // through this method.
                JCRNodeWrapper skill = skill(session, name);
                if (skill == null) {
                    return false;
                }
                // Folders emptied by the removal stay in place.
                skill.remove();
                session.save();
                return true;
            });
        } catch (RepositoryException e) {
            LOGGER.error("The skill {} could not be deleted", name, e);
            return false;
        }
    }

    /**
     * The whole skill, or null when there is none under that key.
     */
    public SkillEntry getSkill(String name) {
        // Malformed keys are reported as absent instead of throwing.
        if (name == null || !NAME.matcher(name).matches()) {
            return null;
        }
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                JCRNodeWrapper skill = skill(session, name);
                return skill == null ? null : entry(skill, name, true);
            });
        } catch (RepositoryException e) {
            LOGGER.error("The skill {} could not be read", name, e);
            return null;
        }
    }

    /**
     * Every skill without its content, by key.
     */
    public List<SkillEntry> listSkillHeaders() {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                List<SkillEntry> entries = new ArrayList<>();
                // No root yet means no skills, not an error.
                if (session.nodeExists(ROOT)) {
                    collect(session.getNode(ROOT), "", entries);
                }
                // Sorted by key in String order, so default/hello-selveno comes before
                // team/review.
                entries.sort(Comparator.comparing(e -> e.path));
                return entries;
            });
        } catch (RepositoryException e) {
            LOGGER.error("The skills could not be listed", e);
            return new ArrayList<>();
        }
    }

    private static void collect(JCRNodeWrapper folder, String prefix, List<SkillEntry> entries) throws RepositoryException {
        // Depth first: the prefix grows by each folder name plus '/', so review under team is
        // listed as team/review. Children of other types are skipped along with their subtrees.
        for (JCRNodeWrapper child : folder.getNodes()) {
            if (child.isNodeType(SKILL_TYPE)) {
                entries.add(entry(child, prefix + child.getName(), false));
            } else if (child.isNodeType(FOLDER_TYPE)) {
                collect(child, prefix + child.getName() + "/", entries);
            }
        }
    }

    private static JCRNodeWrapper skill(JCRSessionWrapper session, String name) throws RepositoryException {
        // Direct path lookup; both callers check the key pattern before calling.
        String path = ROOT + "/" + name;
        if (!session.nodeExists(path)) {
            return null;
        }
        JCRNodeWrapper node = session.getNode(path);
        // A node of another type at that path counts as missing.
        return node.isNodeType(SKILL_TYPE) ? node : null;
    }

    private static SkillEntry entry(JCRNodeWrapper node, String path, boolean withContent) {
        SkillEntry entry = new SkillEntry();
        entry.path = path;
        entry.mcpName = node.getPropertyAsString("mcpName");
        entry.description = node.getPropertyAsString("description");
        // Content is read only when asked for, so header entries carry null.
        entry.content = withContent ? node.getPropertyAsString("content") : null;
        return entry;
    }
}
