package org.selveno.community.mcp.access;

import graphql.language.Definition;
import graphql.language.Document;
import graphql.language.Field;
import graphql.language.FragmentSpread;
import graphql.language.InlineFragment;
import graphql.language.OperationDefinition;
import graphql.language.Selection;
import graphql.language.SelectionSet;
import graphql.language.SourceLocation;
import graphql.parser.InvalidSyntaxException;
import graphql.parser.Parser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.selveno.community.mcp.LogSupport;
import org.selveno.community.mcp.config.McpConfigService;
import org.selveno.community.mcp.config.WhitelistEntries;
import org.selveno.community.mcp.config.WhitelistSnapshot;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gate for {@code community.graphql.execute}: extracts the operation paths of a GraphQL document
 * and authorizes them against the whitelist.
 *
 * <p>Paths are built from field names, never aliases, prefixed with the operation type
 * ({@code query}, {@code mutation}, {@code subscription}). Paths with a {@code __}-prefixed
 * (introspection) segment are not checked. Documents that cannot be parsed or analysed, and
 * documents using named fragment spreads, are refused.
 */
@Component(service = GraphQLWhitelistGate.class)
public class GraphQLWhitelistGate {

    private static final Logger LOGGER = LoggerFactory.getLogger(GraphQLWhitelistGate.class);

    private static final String ANONYMOUS_USER = "anonymous";
    private static final String UNKNOWN_POSITION = "unknown";
    private static final String QUERY_PREFIX = "query.";
    private static final String MUTATION_PREFIX = "mutation.";
    private static final String SUBSCRIPTION_PREFIX = "subscription.";
    private static final String DENIED = "Operation not allowed: ";
    private static final String UNANALYSABLE_REASON =
            "the GraphQL document could not be analysed (too deeply nested or unsupported)";
    private static final String NOT_ALLOWED_SUFFIX = "' is not allowed";

    /** Reason for denying a protected {@code admin} query under the read-only default. */
    public static final String PROTECTED_QUERY_REASON_PREFIX =
            "queries under 'admin' require an explicit query:admin<.path> whitelist entry"
            + " (the read-only default excludes them: they expose OSGi configuration values)";

    /** Individual denial reasons. */
    static final String PARSE_REASON = "The GraphQL document could not be parsed";
    static final String NAMED_SPREAD_REASON = "named fragment spreads are not permitted (use "
            + "inline fragments '... on Type { ... }' instead)";

    /** Arguments that name the fields a list is filtered, sorted or grouped by. A field carrying
     *  one of them needs a whitelist entry that covers the field itself. */
    static final Set<String> FIELD_NAMING_ARGUMENTS = Set.of("fieldFilter", "fieldSorter",
            "fieldGrouping");

    /** Suffix of the denial for a {@link #FIELD_NAMING_ARGUMENTS field-naming argument} on a
     *  field that no whitelist entry covers (the full message is DENIED plus the path plus this
     *  text). */
    private static final String FIELD_NAMING_REASON_SUFFIX =
            "' uses fieldFilter, fieldSorter or fieldGrouping, which name fields the whitelist"
            + " cannot check: it needs an entry that covers this field itself, not only a field"
            + " below it";

    private final McpConfigService mcpConfigService;

    @Activate
    public GraphQLWhitelistGate(@Reference McpConfigService mcpConfigService) {
        this.mcpConfigService = mcpConfigService;
    }

    /**
     * Validates every operation path of {@code query} against the whitelist.
     *
     * @return empty when all paths are allowed, otherwise a denial message suitable to return
     *     to the MCP client.
     */
    public Optional<String> check(String query, String username, String clientIp) {
        return evaluate(query, username, clientIp).map(Denial::message);
    }

    /**
     * Same decision as {@link #check} with a structured {@link Denial.Kind}, so callers reacting
     * to the denial class never parse the client message.
     */
    public Optional<Denial> evaluate(String query, String username, String clientIp) {
        // A null username is logged as "anonymous". Both values are cleaned once and reused in
        // every log line of this decision.
        String who = LogSupport.clean(username != null ? username : ANONYMOUS_USER);
        String ip = LogSupport.clean(clientIp);
        // One snapshot for the whole decision, so the configuration cannot change mid-check.
        WhitelistSnapshot snapshot = mcpConfigService.snapshot();
        try {
            // The parser and both recursive walks can overflow on deep nesting. The
            // StackOverflowError is turned into an UNANALYSABLE denial instead of being
            // propagated.
            return evaluate(query, snapshot, who, ip);
        } catch (StackOverflowError ex) {
            // Deeply nested documents: report a normal denial instead of failing the request.
            LOGGER.warn(
                    "MCP operation blocked: document nesting exhausted the stack,"
                    + " user='{}', ip='{}'", who, ip);
            return Optional.of(new Denial(Denial.Kind.UNANALYSABLE, DENIED + UNANALYSABLE_REASON));
        }
    }

    private static Optional<Denial> evaluate(String query, WhitelistSnapshot snapshot,
            String who, String ip) {
        Document document;
        try {
            // A null or malformed query fails here and is refused as PARSE. The client message
            // carries the line and column only when the parser reported them.
            document = Parser.parse(query);
        } catch (RuntimeException ex) {
            // Any parse failure is a refusal.
            String position = position(ex);
            LOGGER.warn(
                    "MCP operation blocked: GraphQL document could not be parsed,"
                    + " user='{}', ip='{}', at={}", who, ip, position);
            // The position is added to the message only when it is known.
            return Optional.of(new Denial(Denial.Kind.PARSE, PARSE_REASON
                    + (UNKNOWN_POSITION.equals(position) ? ""
                            : " (syntax error at " + position + ")")));
        }
        // Named fragment spreads are refused outright; only inline fragments are walked.
        if (containsNamedFragmentSpread(document)) {
            LOGGER.warn(
                    "MCP operation blocked: named fragment spreads are not permitted,"
                    + " user='{}', ip='{}'", who, ip);
            return Optional.of(new Denial(Denial.Kind.NAMED_SPREAD, DENIED + NAMED_SPREAD_REASON));
        }
        // Linked sets drop duplicate paths and keep document order, which decides which
        // allowed-list denial is reported first.
        Set<String> extracted = new LinkedHashSet<>();
        Set<String> fieldNamingPaths = new LinkedHashSet<>();
        try {
            // Integer.MAX_VALUE disables the depth cut, so every field level becomes a checked
            // path.
            collectOperationPaths(document, Integer.MAX_VALUE, extracted, fieldNamingPaths);
        } catch (RuntimeException ex) {
            // Fail closed on any selection the extractor cannot handle, with a fixed message.
            LOGGER.warn(
                    "MCP operation blocked: selection could not be analysed,"
                    + " user='{}', ip='{}'", who, ip);
            return Optional.of(new Denial(Denial.Kind.UNANALYSABLE, DENIED + UNANALYSABLE_REASON));
        }
        // Introspection paths are not checked against the whitelist.
        Set<String> paths = withoutIntrospectionPaths(extracted);
        // Never-allowed paths are checked first, so the reported denial does not depend on the
        // order of the operations in the document.
        List<String> ordered = new ArrayList<>(paths.size());
        paths.stream().filter(WhitelistEntries::isNeverAllowed).forEach(ordered::add);
        paths.stream().filter(p -> !WhitelistEntries.isNeverAllowed(p)).forEach(ordered::add);
        for (String path : ordered) {
            Optional<Denial> denial = denialFor(path, snapshot);
            if (denial.isPresent()) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn(
                            "MCP operation blocked: path='{}', reason='{}', user='{}', ip='{}'",
                            WhitelistEntries.display(path), denial.get().message(), who, ip);
                }
                // DENIED is prepended here only. The messages built by denialFor carry no prefix
                // of their own.
                return denial.map(d -> new Denial(d.kind(), DENIED + d.message()));
            }
        }
        // Field-naming arguments name fields the whitelist cannot check, so they need coverage at
        // the field itself, not only below it.
        return fieldNamingDenial(withoutIntrospectionPaths(fieldNamingPaths), snapshot, who, ip);
    }

    /** {@link #FIELD_NAMING_ARGUMENTS}: outside the read-only default a field-naming argument is
     *  allowed only at a path whose own field the whitelist covers, never merely below one. */
    private static Optional<Denial> fieldNamingDenial(Set<String> fieldNamingPaths,
            WhitelistSnapshot snapshot, String who, String ip) {
        // Under the read-only default, field-naming arguments are not checked at all.
        if (snapshot.isReadOnlyDefault()) {
            return Optional.empty();
        }
        for (String path : fieldNamingPaths) {
            // isPathCovered omits the container case. With the entry query.users.name, query.users
            // passes isPathAllowed as a container, but a fieldFilter on query.users is denied
            // here.
            if (!isPathCovered(path, snapshot.normalized())) {
                String shown = WhitelistEntries.display(path);
                LOGGER.warn(
                        "MCP operation blocked: path='{}', reason='field-naming argument"
                        + " under a field the whitelist does not cover', user='{}', ip='{}'",
                        shown, who, ip);
                // The fixed suffix names all three arguments rather than the one actually used.
                return denial(Denial.Kind.NOT_WHITELISTED, DENIED + "'" + shown
                        + FIELD_NAMING_REASON_SUFFIX);
            }
        }
        return Optional.empty();
    }

    /** Line and column of a syntax error, or {@value #UNKNOWN_POSITION} when not available. */
    private static String position(RuntimeException ex) {
        // The location may be null even for a syntax exception. Other runtime exceptions never
        // report a position.
        if (ex instanceof InvalidSyntaxException syntaxError) {
            SourceLocation sourceLocation = syntaxError.getLocation();
            return sourceLocation == null ? UNKNOWN_POSITION
                    : "line " + sourceLocation.getLine() + ", column " + sourceLocation.getColumn();
        }
        return UNKNOWN_POSITION;
    }

    private static Optional<Denial> denialFor(String path, WhitelistSnapshot snapshot) {
        String shown = WhitelistEntries.display(path);
        if (WhitelistEntries.isNeverAllowed(path)) {
            return denial(Denial.Kind.NEVER_ALLOWED,
                    "'" + shown + "' can never be run through community.graphql.execute");
        }
        // The read-only default decides by operation type alone. The normalized entries are not
        // consulted in this branch.
        if (snapshot.isReadOnlyDefault()) {
            if (path.startsWith(QUERY_PREFIX)) {
                // Under the read-only default queries are allowed, except the protected ones.
                return WhitelistEntries.isReadOnlyProtected(path)
                        ? denial(Denial.Kind.PROTECTED_QUERY, PROTECTED_QUERY_REASON_PREFIX
                                + "; '" + shown + NOT_ALLOWED_SUFFIX)
                        : Optional.empty();
            }
            if (path.startsWith(MUTATION_PREFIX)) {
                return denial(Denial.Kind.MUTATION_NOT_ALLOWED,
                        "mutations require an explicit mutation:<path> whitelist entry"
                        + " (the whitelist is empty, which allows queries only); '"
                        + shown + NOT_ALLOWED_SUFFIX);
            }
            if (path.startsWith(SUBSCRIPTION_PREFIX)) {
                return denial(Denial.Kind.SUBSCRIPTION, "subscriptions are not supported");
            }
            // A path under any other prefix is refused.
            return denial(Denial.Kind.NOT_WHITELISTED, "'" + shown + NOT_ALLOWED_SUFFIX);
        }
        // Outside the read-only default, a path passes on coverage or container, and fails with a
        // kind chosen by its prefix.
        return isPathAllowed(path, snapshot.normalized()) ? Optional.empty()
                : denial(kindOfUnlisted(path), "'" + shown + "' is not in the whitelist");
    }

    /** Denial kind of a path that is not in the whitelist, by operation type. */
    private static Denial.Kind kindOfUnlisted(String path) {
        if (path.startsWith(SUBSCRIPTION_PREFIX)) {
            return Denial.Kind.SUBSCRIPTION;
        }
        return path.startsWith(MUTATION_PREFIX) ? Denial.Kind.MUTATION_NOT_ALLOWED
                : Denial.Kind.NOT_WHITELISTED;
    }

    private static Optional<Denial> denial(Denial.Kind kind, String message) {
        return Optional.of(new Denial(kind, message));
    }

    /**
     * Extracts the whitelist paths of a parsed document.
     *
     * @param maxDepth max path length incl. root; deeper field levels are ignored,
     *     {@code Integer.MAX_VALUE} disables the cut.
     */
    static Set<String> extractOperationPaths(Document doc, int maxDepth) {
        Set<String> paths = new LinkedHashSet<>();
        collectOperationPaths(doc, maxDepth, paths, new LinkedHashSet<>());
        return paths;
    }

    /**
     * Walks every operation of the document, collecting all field paths and, separately, the
     * paths whose field carries a {@link #FIELD_NAMING_ARGUMENTS field-naming argument}.
     */
    private static void collectOperationPaths(Document doc, int maxDepth, Set<String> paths,
            Set<String> fieldNamingPaths) {
        for (Definition<?> def : doc.getDefinitions()) {
            if (def instanceof OperationDefinition op) {
                // The operation enum name, lowercased, is the root segment. QUERY becomes "query",
                // giving paths such as query.shelves.
                String type = op.getOperation().name().toLowerCase(Locale.ROOT);
                // Depth starts at 1 for the root segment. With maxDepth 3, query.a and query.a.b
                // are recorded, and nothing below query.a.b is visited.
                collectPaths(op.getSelectionSet(), type, 1, maxDepth,
                        new PathSink(paths, fieldNamingPaths));
            }
        }
    }

    /** The two output collections of one walk. */
    private static final class PathSink {
        private final Set<String> paths;
        private final Set<String> fieldNamingPaths;

        PathSink(Set<String> paths, Set<String> fieldNamingPaths) {
            this.paths = paths;
            this.fieldNamingPaths = fieldNamingPaths;
        }
    }

    /** Copy of the paths without those that have a {@code __}-prefixed segment. */
    private static Set<String> withoutIntrospectionPaths(Set<String> extracted) {
        Set<String> paths = new LinkedHashSet<>(extracted);
        paths.removeIf(p -> {
            // The split keeps empty segments (limit -1). Only a segment that actually starts with
            // "__" removes the path.
            for (String seg : p.split("\\.", -1)) {
                if (seg.startsWith("__")) {
                    return true;
                }
            }
            return false;
        });
        return paths;
    }

    /**
     * An operation path is allowed in two cases:
     * <ul>
     *   <li><b>coverage</b>: it equals an entry or lies strictly below one ({@code shelves.f1}
     *       under {@code shelves});</li>
     *   <li><b>container</b>: it is strictly above an entry ({@code shelves.f1} above
     *       {@code shelves.f1.name}), i.e. a prefix the query needs to reach an allowed
     *       branch.</li>
     * </ul>
     * Sibling matches ({@code shelves.f2} against {@code shelves.f1}) stay denied.
     */
    static boolean isPathAllowed(String path, Set<String> whitelist) {
        for (String entry : whitelist) {
            if (pathCoveredBy(path, entry) || pathIsContainerOf(path, entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Coverage only (equality or strict ancestry), without the container case of
     * {@link #isPathAllowed}.
     */
    static boolean isPathCovered(String path, Set<String> whitelist) {
        for (String entry : whitelist) {
            if (pathCoveredBy(path, entry)) {
                return true;
            }
        }
        return false;
    }

    private static boolean pathCoveredBy(String path, String entry) {
        // The "." boundary keeps the entry "shelves" from covering "shelvesX" while still covering
        // "shelves.f1".
        return path.equals(entry) || path.startsWith(entry + ".");
    }

    private static boolean pathIsContainerOf(String path, String entry) {
        // This is the same boundary in reverse. "shelves" contains "shelves.f1.name", but
        // "shelvesX" does not.
        return entry.startsWith(path + ".");
    }

    /**
     * True when any operation (recursively) contains a named fragment spread ({@code ...Name}).
     * Fields and inline fragments ({@code ... on Type}) are walked into.
     */
    static boolean containsNamedFragmentSpread(Document doc) {
        for (Definition<?> def : doc.getDefinitions()) {
            if (def instanceof OperationDefinition op
                    && hasNamedSpread(op.getSelectionSet())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasNamedSpread(SelectionSet selectionSet) {
        if (selectionSet == null) {
            return false;
        }
        for (Selection<?> selection : selectionSet.getSelections()) {
            // A named spread is refused at any depth inside fields or inline fragments, not only
            // at the top level.
            if (selection instanceof FragmentSpread) {
                return true;
            }
            if (selection instanceof Field field
                    && hasNamedSpread(field.getSelectionSet())) {
                return true;
            }
            if (selection instanceof InlineFragment inline
                    && hasNamedSpread(inline.getSelectionSet())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks one selection set. Fields and inline fragments are supported; any other selection
     * is an unsupported document (fail closed). Field levels at or beyond {@code maxDepth} are
     * not visited.
     */
    private static void collectPaths(SelectionSet selectionSet, String prefix, int depth,
            int maxDepth, PathSink sink) {
        if (selectionSet == null) {
            return;
        }
        for (Selection<?> selection : selectionSet.getSelections()) {
            if (selection instanceof Field field) {
                collectFieldPath(field, prefix, depth, maxDepth, sink);
            } else if (selection instanceof InlineFragment inline) {
                // The type condition adds no segment and no depth, so "... on Type { f }" yields
                // the same path as f written directly.
                collectPaths(inline.getSelectionSet(), prefix, depth, maxDepth,
                        sink);
            } else {
                // Named fragment spreads are rejected before the walk in evaluate; this branch
                // stays a fail-closed guard.
                throw new IllegalArgumentException(
                        "Unsupported selection " + selection.getClass().getSimpleName());
            }
        }
    }

    private static void collectFieldPath(Field field, String prefix, int depth,
            int maxDepth, PathSink sink) {
        // The field name is used, never the alias, so aliasing cannot rename a path.
        String path = prefix.isEmpty() ? field.getName() : prefix + "." + field.getName();
        // Every level is recorded, including intermediate fields. This is why the container rule
        // in isPathAllowed is needed for a query to reach an allowed leaf.
        sink.paths.add(path);
        // Fields carrying a field-naming argument are also recorded for the coverage check.
        if (field.getArguments().stream()
                .anyMatch(argument -> FIELD_NAMING_ARGUMENTS.contains(argument.getName()))) {
            sink.fieldNamingPaths.add(path);
        }
        // The depth test is strict. A field at depth maxDepth - 1 is recorded, but its children
        // are not.
        if (depth + 1 < maxDepth) {
            collectPaths(field.getSelectionSet(), path, depth + 1, maxDepth, sink);
        }
    }

}
