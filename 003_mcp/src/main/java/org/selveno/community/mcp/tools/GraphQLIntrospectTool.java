package org.selveno.community.mcp.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletException;

import org.selveno.community.mcp.LogSupport;
import org.selveno.modules.mcp.spi.tool.SelvenoMcpTool;
import org.selveno.modules.mcp.spi.tool.ToolContext;
import org.selveno.modules.mcp.spi.tool.ToolResult;
import org.selveno.modules.mcp.spi.tool.ToolSafety;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovery support for {@link GraphQLExecuteTool}: overview (all types + root type details) when
 * called without arguments, detail for specific types when {@code typeNames} is given.
 *
 * <p>The introspection queries select only the fields this tool returns. Type details share a
 * size budget; names that do not fit are listed in {@code truncatedTypes}.
 *
 * <p>Schema discovery does not go through the whitelist: the whitelist decides what can be
 * executed through {@code community.graphql.execute}.
 */
@Component(service = SelvenoMcpTool.class, immediate = true)
public class GraphQLIntrospectTool extends AbstractCommunityTool {

    /** External MCP name. */
    static final String NAME = "community.graphql.introspect";

    /** Type names accepted per call. */
    static final int MAX_TYPE_NAMES = 25;

    /** Budget for the type details of one result: 100K characters. */
    static final int MAX_RESULT_CHARS = 100_000;

    private static final Logger LOGGER = LoggerFactory.getLogger(GraphQLIntrospectTool.class);

    private static final String TYPES = "types";

    /** Accepted type names, checked before they are sent as the __type query variable. */
    private static final Pattern GRAPHQL_NAME =
            Pattern.compile("[_A-Za-z]\\w*+");

    /**
     * Selects names and kinds only; the fields of the root types come from separate TYPE_QUERY
     * calls.
     */
    private static final String SCHEMA_QUERY =
            "{ __schema { queryType { name } mutationType { name } subscriptionType { name } types { name kind } } }";

    /** Type nesting levels selected for arguments and fields. */
    private static final int TYPE_REF_LEVELS = 5;

    /**
     * Builds a nested type-reference selection, one level per wrapper. For levels = 2 it returns
     * "{ name kind ofType { name kind } }". The innermost level has no ofType, so a type wrapped
     * deeper than the level count loses its named type.
     */
    private static String typeRef(int levels) {
        StringBuilder open = new StringBuilder();
        StringBuilder close = new StringBuilder();
        for (int i = 0; i < levels; i++) {
            open.append("{ name kind ");
            close.append("} ");
            if (i < levels - 1) {
                open.append("ofType ");
            }
        }
        return open.append(close).toString().trim();
    }

    private static final String TYPE_REF = typeRef(TYPE_REF_LEVELS);

    /**
     * The type name travels as the $name variable and is never spliced into the document;
     * deprecated fields and enum values are left out.
     */
    private static final String TYPE_QUERY =
            "query($name: String!) { __type(name: $name) { name kind description "
            + "fields(includeDeprecated: false) { name description args { name description type " + TYPE_REF
            + " } type " + TYPE_REF + " } "
            + "inputFields { name description type " + TYPE_REF + " } "
            + "enumValues(includeDeprecated: false) { name description } "
            + "interfaces { name kind } possibleTypes { name kind } } }";

    private final InternalGraphQLClient graphQLClient;

    @Activate
    public GraphQLIntrospectTool(
            @Reference InternalGraphQLClient graphQLClient) {
        super(NAME);
        this.graphQLClient = graphQLClient;
    }

    @Override
    public String description() {
        return "Discover Selveno's GraphQL schema before calling community.graphql.execute. Without "
                + "arguments, returns every type name and kind plus the fields of the root Query "
                + "and Mutation types. Pass typeNames (at most 25) to get the fields, arguments and enum values of "
                + "specific types; names left in truncatedTypes can be requested in a further "
                + "call. The schema lists every operation Selveno offers, including ones the "
                + "administrator's whitelist may refuse (mutations are refused unless explicitly "
                + "whitelisted): a listed operation is not necessarily allowed in community.graphql.execute.";
    }

    @Override
    public ToolSafety safety() {
        return ToolSafety.READ_ONLY;
    }

    @Override
    protected ToolResult doExecute(JsonNode input, ToolContext ctx) {
        JsonNode typeNamesNode = input.path("typeNames");
        // An explicit JSON null for typeNames is treated like an absent one and yields the
        // overview.
        boolean explicit = !typeNamesNode.isMissingNode() && !typeNamesNode.isNull();
        Optional<ToolResult> invalid = explicit ? validateTypeNames(typeNamesNode) : Optional.empty();
        if (invalid.isPresent()) {
            return invalid.get();
        }

        try {
            ObjectNode result = ToolSupport.MAPPER.createObjectNode();
            List<String> wanted = new ArrayList<>();
            if (explicit) {
                // Duplicates removed, request order kept.
                Set<String> distinct = new LinkedHashSet<>();
                // Validation has already ensured every entry is a textual GraphQL name.
                typeNamesNode.forEach(n -> distinct.add(n.asText()));
                wanted.addAll(distinct);
            } else {
                JsonNode schema = fetchSchemaSummary(ctx);
                if (schema == null) {
                    // A failed overview aborts the whole call, whereas a failed type detail is
                    // only listed in skippedTypes.
                    return internalError();
                }
                result.set("schema", schema);
                // The query type comes first, then the mutation type. A schema without a mutation
                // type adds only one name, and the subscription type is never detailed.
                addRootTypeName(schema, "queryType", wanted);
                addRootTypeName(schema, "mutationType", wanted);
            }
            fetchTypeDetails(wanted, ctx, result);
            return ToolResult.ok(result);
        } catch (InternalGraphQLClient.ServletUnavailableException ex) {
            // Defect caused by the local Selveno environment, not by the LLM.
            return ToolSupport.graphQLUnavailable(NAME, ctx.username());
        } catch (IOException | ServletException | RuntimeException ex) {
            LOGGER.error("{} failed for user='{}'", NAME, LogSupport.clean(ctx.username()), ex);
            return internalError();
        }
    }

    private static Optional<ToolResult> validateTypeNames(JsonNode typeNames) {
        if (!typeNames.isArray() || typeNames.isEmpty() || typeNames.size() > MAX_TYPE_NAMES) {
            return Optional.of(ToolResult.error("validation",
                    "'typeNames' must be an array of 1 to " + MAX_TYPE_NAMES + " type names.",
                    "Request fewer types per call, or omit typeNames to get the type list."));
        }
        for (JsonNode n : typeNames) {
            // The whole entry must match: a letter or underscore followed by word characters. So
            // "JCRNode" passes, while "1Node" and "a-b" fail.
            if (!n.isTextual() || !GRAPHQL_NAME.matcher(n.asText()).matches()) {
                return Optional.of(ToolResult.error("validation",
                        "'typeNames' entries must be GraphQL type names.",
                        "Use names exactly as returned in schema.types by a call without arguments."));
            }
        }
        return Optional.empty();
    }

    /**
     * Reduced overview: root type names and all user-visible type names/kinds, not the full
     * schema.
     */
    private JsonNode fetchSchemaSummary(ToolContext ctx) throws IOException, ServletException {
        InternalGraphQLClient.Response response = graphQLClient.execute(ctx, SCHEMA_QUERY, null);
        // An HTTP error and an unparsable body are both treated as no data.
        JsonNode json = response.isHttpError() ? null : ToolSupport.parseJsonOrNull(response.body());
        JsonNode schema = json == null ? null : json.path("data").path("__schema");
        if (schema == null || !schema.isObject()) {
            LOGGER.error("{}: schema step returned no data (HTTP {})", NAME, response.status());
            return null;
        }
        // Rebuild the type list from user types only: introspection types ("__*") are dropped.
        ObjectNode summary = schema.deepCopy();
        ArrayNode types = summary.putArray(TYPES);
        for (JsonNode t : schema.path(TYPES)) {
            String name = t.path("name").asText("");
            // Entries with no name are dropped too.
            if (!name.isEmpty() && !name.startsWith("__")) {
                types.addObject().put("name", name).put("kind", t.path("kind").asText(""));
            }
        }
        return summary;
    }

    private static void addRootTypeName(JsonNode schema, String field, List<String> into) {
        String name = schema.path(field).path("name").asText("");
        if (!name.isEmpty()) {
            into.add(name);
        }
    }

    /**
     * One introspection query per type; names over the budget are listed in truncatedTypes,
     * types that could not be fetched in skippedTypes.
     */
    private void fetchTypeDetails(List<String> names, ToolContext ctx, ObjectNode result)
            throws IOException, ServletException {
        ObjectNode details = result.putObject(TYPES);
        ArrayNode skipped = result.putArray("skippedTypes");
        ArrayNode truncated = result.putArray("truncatedTypes");
        // Counts the characters of serialized type JSON accepted so far. For example, sizes
        // 60,000, 50,000 and 10,000 keep only the first: the second would reach 110,000, and
        // truncation stops the loop, so the third is not tried even though it would fit.
        int used = 0;
        for (int i = 0; i < names.size(); i++) {
            // Once the budget is spent, the remaining names are truncated without being fetched.
            boolean budgetSpent = used >= MAX_RESULT_CHARS && !details.isEmpty();
            // A type is fetched before its size is known, so one that overflows the budget costs a
            // request and is then discarded.
            JsonNode type = budgetSpent ? null : fetchType(names.get(i), ctx);
            // The serialized length is what counts against the budget.
            int size = type == null ? 0 : type.toString().length();
            // The first type is always included, even when larger than the budget, so the call
            // can never return nothing but retry instructions.
            if (budgetSpent || exceedsBudget(used, size, details)) {
                // Truncates the current name and all later ones, in request order.
                names.subList(i, names.size()).forEach(truncated::add);
                break;
            }
            if (type == null) {
                // Unknown or unfetchable types cost nothing against the budget and do not stop the
                // loop.
                skipped.add(names.get(i));
            } else {
                details.set(names.get(i), type);
                used += size;
            }
        }
        if (!skipped.isEmpty() || !truncated.isEmpty()) {
            LOGGER.info("{}: skipped={}, truncated={}", NAME, skipped, truncated);
        }
    }

    /** True when adding a {@code size}-character type would exceed the budget. */
    private static boolean exceedsBudget(int used, int size, ObjectNode details) {
        // An empty details object always accepts, so the first successfully fetched type is kept
        // whatever its size. When that type alone exceeds the budget, budgetSpent truncates the
        // rest without fetching them.
        return used + size > MAX_RESULT_CHARS && !details.isEmpty();
    }

    /** @return the {@code __type} JSON, or {@code null} for an unknown type or a failed request */
    private JsonNode fetchType(String name, ToolContext ctx) throws IOException, ServletException {
        InternalGraphQLClient.Response response =
                graphQLClient.execute(ctx, TYPE_QUERY, Map.of("name", name));
        JsonNode json = response.isHttpError() ? null : ToolSupport.parseJsonOrNull(response.body());
        JsonNode type = json == null ? null : json.path("data").path("__type");
        // __type is JSON null for an unknown name, which also yields null here.
        return type != null && type.isObject() ? type : null;
    }

    private static ToolResult internalError() {
        return ToolResult.error("internal", "The GraphQL schema could not be introspected.",
                "Retry; if the failure persists, check that graphql-dxm-provider is started.");
    }
}
