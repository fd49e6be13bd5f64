package org.selveno.community.mcp.config;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Pure parsing/matching logic of the MCP operation whitelist.
 *
 * <p>The canonical entry format used for internal matching is
 * {@code <operation>.<dotted.path>}, {@code operation} being {@code query} or
 * {@code mutation}. Raw admin-facing entries use a {@code :} separator
 * ({@code query:news.sites}), which keeps the operation explicit without
 * clashing with the dotted path. Unprefixed entries are kept readable as
 * queries (legacy format, a WARN nudges the admin).
 */
public final class WhitelistEntries {

    static final String QUERY = "query";
    static final String MUTATION = "mutation";

    /** Separator between operation and dotted path in the public whitelist format. */
    private static final String PREFIX_SEPARATOR = ":";

    /**
     * Mutation namespace that is never allowed through community.graphql.execute:
     * it lets the caller change which operations are allowed.
     */
    public static final String NEVER_ALLOWED = "mutation.communityMcp";

    /** Mutation subtree of the OSGi configuration values; never allowed. */
    public static final String NEVER_ALLOWED_CONFIGURATION = "mutation.admin.selveno.configuration";

    /**
     * Query subtree protected by the read-only default: reading it requires an
     * explicit {@code query:admin} entry, as it exposes OSGi configuration
     * values.
     */
    public static final String READ_ONLY_PROTECTED_QUERY = "query.admin";

    /** Personal API-token management mutations; never allowed. */
    public static final String NEVER_ALLOWED_API_TOKENS = "mutation.admin.personalApiTokens";

    /**
     * A root matches the whole entry or a dot-bounded prefix, so "mutation.communityMcpX" is not
     * covered by "mutation.communityMcp".
     */
    private static final List<String> NEVER_ALLOWED_ROOTS = List.of(
            NEVER_ALLOWED,
            NEVER_ALLOWED_CONFIGURATION,
            NEVER_ALLOWED_API_TOKENS);

    /**
     * Segment names that make a mutation never allowed regardless of where it
     * lives in the schema: the privilege-granting mutations
     * ({@code grantRoles}/{@code revokeRoles}), found anywhere in the path.
     */
    private static final Set<String> NEVER_ALLOWED_SEGMENTS =
            Set.of("grantRoles", "revokeRoles");

    /** An operation name or a field path made of GraphQL names. */
    private static final String GRAPHQL_NAME = "[_A-Za-z]\\w*+";

    /** A field path made of dot-separated GraphQL names. */
    private static final Pattern FIELD_PATH = Pattern.compile(
            GRAPHQL_NAME + "(?:\\." + GRAPHQL_NAME + ")*+");

    private WhitelistEntries() {}

    /**
     * Whether a raw whitelist entry ({@code operation:path} or a legacy bare
     * path) names a never-allowed operation. Used to refuse such entries at
     * save time and to warn about them at reconfiguration.
     */
    public static boolean isNeverAllowedEntry(String entry) {
        // Null or malformed entries give false. Legacy unprefixed entries normalize to queries,
        // and every root here is a mutation, so they only match through the query checks
        // elsewhere.
        return isNeverAllowed(toInternal(entry));
    }

    /**
     * Whether an entry is structurally usable: an optional {@code query:} or
     * {@code mutation:} prefix (case-insensitive) followed by a syntactically
     * valid field path. Unprefixed entries are legacy query entries.
     */
    public static boolean isValid(String entry) {
        return toInternal(entry) != null;
    }

    /**
     * Parses raw {@code operation:path} entries (or legacy bare paths, treated
     * as queries) into canonical {@code operation.path} entries, ignoring
     * structurally malformed ones (those are reported at reconfiguration, see
     * {@code McpConfigService}).
     */
    public static Set<String> normalize(Set<String> raw) {
        Set<String> result = new LinkedHashSet<>();
        for (String entry : raw) {
            String normalized = toInternal(entry);
            if (normalized != null) {
                result.add(normalized);
            }
        }
        return result;
    }

    /**
     * Legacy whitelist entries: bare field paths without an operation prefix.
     * They are still matched, as queries, but worth a nudge to migrate.
     */
    public static Set<String> legacyEntries(Set<String> raw) {
        Set<String> legacy = new LinkedHashSet<>();
        for (String entry : raw) {
            // Only unprefixed entries with a valid path count. A malformed unprefixed entry is
            // reported as malformed, not as legacy.
            if (entry != null && !entry.contains(PREFIX_SEPARATOR) && FIELD_PATH.matcher(entry).matches()) {
                legacy.add(entry);
            }
        }
        return legacy;
    }

    /**
     * Whether a canonical entry (operation prefix included) points at one of
     * the never-allowed operations.
     */
    public static boolean isNeverAllowed(String canonical) {
        if (canonical == null) {
            return false;
        }
        for (String root : NEVER_ALLOWED_ROOTS) {
            if (canonical.equals(root) || canonical.startsWith(root + ".")) {
                return true;
            }
        }
        // Privilege-granting mutations, wherever they sit in the path.
        if (canonical.startsWith(MUTATION + ".")) {
            for (String segment : canonical.split("\\.")) {
                if (NEVER_ALLOWED_SEGMENTS.contains(segment)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether a canonical entry names the {@link #READ_ONLY_PROTECTED_QUERY}
     * subtree (the entry itself or a descendant).
     */
    public static boolean isReadOnlyProtected(String canonical) {
        // Bounded by a dot: "query.adminTools" is not protected, while "query.admin.x" is.
        return canonical != null && (canonical.equals(READ_ONLY_PROTECTED_QUERY)
                || canonical.startsWith(READ_ONLY_PROTECTED_QUERY + "."));
    }

    /**
     * Canonical to public format for log/error messages:
     * {@code query.news.sites} -> {@code query:news.sites}.
     */
    public static String display(String canonical) {
        // Only the first dot becomes ':'. "mutation.a.b" becomes "mutation:a.b", and text with no
        // dot is returned unchanged.
        int dot = canonical.indexOf('.');
        return dot < 0 ? canonical : canonical.substring(0, dot) + PREFIX_SEPARATOR + canonical.substring(dot + 1);
    }

    /**
     * Public ({@code operation:path}) to internal ({@code operation.path})
     * format, or null if malformed; unprefixed entries are legacy queries. The
     * prefix check is case-insensitive ({@code Query:x} ~= {@code query:x}).
     */
    private static String toInternal(String entry) {
        if (entry == null) {
            return null;
        }
        int separator = entry.indexOf(PREFIX_SEPARATOR);
        // Only the first ':' separates. A second ':' stays in fields and fails FIELD_PATH. ":x"
        // yields the empty operation, and " query:x" yields " query"; both are rejected. The path
        // part stays case-sensitive.
        String operation = separator < 0 ? QUERY : entry.substring(0, separator).toLowerCase(Locale.ROOT);
        String fields = separator < 0 ? entry : entry.substring(separator + 1);
        if (!(QUERY.equals(operation) || MUTATION.equals(operation))
                || !FIELD_PATH.matcher(fields).matches()) {
            return null;
        }
        // "Query:news.sites" becomes "query.news.sites", and the legacy "news.sites" becomes
        // "query.news.sites".
        return operation + "." + fields;
    }
}
