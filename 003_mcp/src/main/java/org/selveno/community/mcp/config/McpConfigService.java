package org.selveno.community.mcp.config;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.selveno.community.mcp.LogSupport;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi (ConfigAdmin) backed MCP configuration service.
 *
 * <p>The operation whitelist of community.graphql.execute is a ConfigAdmin
 * property of the {@code org.selveno.community.mcp} configuration, e.g.:
 *
 * <pre>
 * whitelist = query:news.sites,query:news.news,mutation:news.moveNews
 * </pre>
 *
 * Entries are {@code <operation>:<dotted.path>} with {@code operation} =
 * {@code query} or {@code mutation}; entries without a prefix are read as
 * queries (the legacy format). The empty whitelist is read-only, not closed:
 * every query is allowed except the {@code admin} query subtree, while
 * mutations and subscriptions are denied. Mutations need an explicit
 * {@code mutation:<path>} entry.
 *
 * <p>The whitelist is frozen into a {@link WhitelistSnapshot} at activation /
 * modification time; {@link #snapshot()} is the read path (one volatile
 * load, nothing recomputed). An unreadable configuration update is logged at
 * error level and the previous whitelist is kept, nothing is thrown. A
 * configuration that is unreadable at activation leaves a sentinel whitelist
 * that matches no operation, so everything is denied until fixed.
 *
 * <p>Persistence: the whitelist is NOT replicated in a Selveno cluster. An
 * update made through the {@code saveSettings} GraphQL mutation is stored by
 * ConfigAdmin on that node only; apply whitelist changes on all nodes.
 */
@Component(service = McpConfigService.class,
        configurationPid = McpConfigService.PID,
        configurationPolicy = ConfigurationPolicy.REQUIRE,
        immediate = true)
@Designate(ocd = McpConfigService.Config.class)
public class McpConfigService {

    public static final String PID = "org.selveno.community.mcp";
    public static final String KEY_WHITELIST = "whitelist";

    private static final Logger LOGGER = LoggerFactory.getLogger(McpConfigService.class);

    /**
     * Entries shown in rejection messages are truncated to this length to keep
     * log and error noise bounded.
     */
    private static final int MAX_SHOWN_ENTRY_LENGTH = 100;

    /**
     * A null value is shown as the text "null". The length cap applies after LogSupport.clean, so
     * a 150-character cleaned entry is shown as its first 100 characters followed by "...".
     */
    private static String shown(String value) {
        if (value == null) {
            return "null";
        }
        String cleaned = LogSupport.clean(value);
        return cleaned.length() <= MAX_SHOWN_ENTRY_LENGTH
                ? cleaned
                : cleaned.substring(0, MAX_SHOWN_ENTRY_LENGTH) + "...";
    }

    /**
     * Sentinel written into the snapshot when the configuration is unreadable at
     * activation: it is not a valid entry, so the whitelist is non-empty yet
     * matches nothing, and an unreadable whitelist never silently turns into
     * the read-only default.
     */
    private static final String UNREADABLE_ENTRY = "<unreadable configuration>";

    /** Fragment of the log/error text for the entries that are never allowed. */
    private static final String NEVER_ALLOWED_EXPLANATION =
            "the communityMcp, admin.selveno.configuration and admin.personalApiTokens"
            + " mutations and any grantRoles/revokeRoles mutation can never be run through community.graphql.execute";

    private final ConfigurationAdmin configurationAdmin;

    /** The snapshot in effect, swapped atomically on every (re)configuration. */
    private volatile WhitelistSnapshot snapshot;

    /**
     * Once the constructor returns, snapshot is never null: apply with no previous snapshot always
     * assigns either the parsed snapshot or the sentinel. snapshot() and getWhitelist() rely on
     * this.
     */
    @Activate
    public McpConfigService(
            @Reference ConfigurationAdmin configurationAdmin,
            Config config) {
        this.configurationAdmin = configurationAdmin;
        apply(config);
    }

    @Modified
    void modified(Config config) {
        apply(config);
    }

    /**
     * Applies an updated (or initial) configuration, atomically swapping in a
     * fresh snapshot. A failure never propagates: it is logged at error level
     * and the previous snapshot is kept (or, at activation, a sentinel is
     * installed so everything is denied). A null config is treated as the
     * empty (read-only) whitelist.
     */
    private void apply(Config config) {
        // Read once before parsing. It is null only during activation, and that decides whether a
        // parse failure keeps the old policy or installs the deny-all sentinel.
        WhitelistSnapshot previous = snapshot;
        WhitelistSnapshot next;
        try {
            // The array elements are joined and then split again by parseList, so one element
            // holding commas yields several entries: {"query:a,query:b"} becomes two entries.
            String whitelist = config == null || config.whitelist() == null
                    ? ""
                    : String.join(",", config.whitelist());
            next = WhitelistSnapshot.of(parseList(whitelist));
        } catch (RuntimeException ex) {
            if (previous != null) {
                LOGGER.error("Unreadable MCP configuration update; keeping the previous whitelist", ex);
                return;
            }
            LOGGER.error("Unreadable MCP configuration at activation; denying every operation until it is fixed", ex);
            // The sentinel makes raw non-empty, so isReadOnlyDefault() is false. It normalizes to
            // nothing, so no operation matches.
            snapshot = WhitelistSnapshot.of(Set.of(UNREADABLE_ENTRY));
            return;
        }
        // A single volatile write publishes raw, normalized and maxDepth together.
        snapshot = next;
        logChange(previous, next);
    }

    /**
     * Logs the security-relevant facts about the effective whitelist: the
     * READ-ONLY mode notice, the legacy-format warning and notices for entries
     * that will never run. Only logs when the whitelist actually changed
     * compared to {@code previous} (null at activation).
     */
    private static void logChange(WhitelistSnapshot previous, WhitelistSnapshot next) {
        // Set equality ignores order, so a whitelist that is only reordered counts as unchanged
        // and logs nothing.
        if (previous != null && previous.equals(next)) {
            // Unchanged whitelist: no need to repeat every notice.
            return;
        }
        if (next.isReadOnlyDefault()) {
            LOGGER.info("MCP GraphQL gate is in READ-ONLY mode (whitelist is empty): every query is allowed"
                    + " except those under 'admin' (OSGi configuration values), mutations and subscriptions are"
                    + " denied. Add 'mutation:<path>' entries in Administration -> MCP Server to allow specific"
                    + " mutations.");
        }
        Set<String> legacy = WhitelistEntries.legacyEntries(next.raw());
        if (!legacy.isEmpty()) {
            LOGGER.warn("MCP whitelist entries without an operation prefix are treated as query-only: {}."
                    + " Rewrite them as 'query:<path>', and add 'mutation:<path>' entries for mutations.", legacy);
        }
        // This guard only skips the per-entry loop and its clean calls. The legacy warning above
        // has already been logged, or skipped by the logger itself.
        if (!LOGGER.isWarnEnabled()) {
            return;
        }
        for (String entry : next.raw()) {
            if (!WhitelistEntries.isValid(entry)) {
                LOGGER.warn("Ignoring malformed MCP whitelist entry '{}' (expected query:<path> or mutation:<path>)",
                        LogSupport.clean(entry));
            } else if (WhitelistEntries.isNeverAllowedEntry(entry)) {
                LOGGER.warn("Ignoring MCP whitelist entry '{}': {}",
                        LogSupport.clean(entry), NEVER_ALLOWED_EXPLANATION);
            }
        }
    }

    /**
     * Splits a comma-separated list, trimming entries. A blank value yields an
     * empty set (a cleared whitelist); a non-blank value that splits to nothing
     * (e.g. ", , ") is kept verbatim as one element so it never silently turns
     * into the read-only default: it is not a valid entry and matches nothing.
     */
    private static Set<String> parseList(String raw) {
        // Trimming first makes a whitespace-only value blank, which is the read-only default.
        // Duplicates collapse and first-seen order is kept.
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> set = new LinkedHashSet<>();
        for (String entry : trimmed.split(",")) {
            if (!entry.isBlank()) {
                set.add(entry.trim());
            }
        }
        // For ", , " the trimmed text ", ," is kept as one entry. It fails isValid, so it matches
        // nothing instead of opening the read-only default.
        return set.isEmpty() ? Set.of(trimmed) : set;
    }

    /** The frozen policy snapshot currently in effect. */
    public WhitelistSnapshot snapshot() {
        return snapshot;
    }

    /**
     * Persists the raw operation whitelist over ConfigAdmin; the stored update
     * is then applied through the modification callback. Each entry is
     * validated structurally ({@code query:<path>}, {@code mutation:<path>} or
     * a legacy unprefixed path) and entries naming a never-allowed path are
     * refused, so the admin is told up front that such an entry can never be
     * effective.
     * <p>Persists on this cluster node only. On a rejected entry nothing is
     * persisted, the refusal is logged at warn level and an
     * {@link IllegalArgumentException} naming the entry is thrown for the UI
     * to display.
     */
    public void saveWhitelist(List<String> entries) throws IOException {
        // Routed through rejected so that a null list is logged like any other refusal.
        if (entries == null) {
            throw rejected("The whitelist must not be null");
        }
        // Every entry is checked before ConfigAdmin is touched, so a list with any bad entry
        // writes nothing. The first failing entry is the one reported. Entries are not trimmed
        // here, so " query:x" is malformed.
        for (String entry : entries) {
            if (!WhitelistEntries.isValid(entry)) {
                throw rejected("Malformed whitelist entry '" + shown(entry)
                        + "': expected query:<path> or mutation:<path>,"
                        + " where <path> is dot-separated GraphQL names");
            }
            if (WhitelistEntries.isNeverAllowedEntry(entry)) {
                throw rejected("Whitelist entry '" + shown(entry) + "' is refused: "
                        + NEVER_ALLOWED_EXPLANATION);
            }
        }
        // props is null when the configuration has no properties yet. Otherwise the existing
        // dictionary is updated, and properties other than the whitelist are kept.
        Configuration cfg = configurationAdmin.getConfiguration(PID, null);
        Dictionary<String, Object> props = cfg.getProperties();
        if (props == null) {
            props = new Hashtable<>();
        }
        // Stored as one comma-joined string. An empty list stores "", which reads back as the
        // read-only default.
        props.put(KEY_WHITELIST, String.join(",", entries));
        // This method never touches snapshot. The new policy takes effect only when ConfigAdmin
        // calls back into modified.
        cfg.update(props);
    }

    /**
     * Returns the exception instead of throwing it, so call sites read "throw rejected(...)".
     */
    private static IllegalArgumentException rejected(String message) {
        if (LOGGER.isWarnEnabled()) {
            LOGGER.warn("Rejected MCP whitelist: {}", LogSupport.clean(message));
        }
        return new IllegalArgumentException(message);
    }

    /** The raw configured whitelist, for display in the admin UI. */
    public Set<String> getWhitelist() {
        return snapshot.raw();
    }

    @ObjectClassDefinition(
            name = "Selveno MCP Community Server",
            description = "Operation whitelist of the community.graphql.execute tool")
    public @interface Config {

        /**
         * The default {} is the empty whitelist, which is the read-only default, not deny-all.
         */
        @AttributeDefinition(
                name = "Whitelist",
                description = "query:<path> / mutation:<path> entries. Empty: every query except those under 'admin' is allowed, no mutation and no subscription.")
        String[] whitelist() default {};
    }
}
