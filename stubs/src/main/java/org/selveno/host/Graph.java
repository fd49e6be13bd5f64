/* Stand-in of the Selveno platform (stubs/): the GraphQL endpoint, over graphql-java and graphql-java-annotations. */
package org.selveno.host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.GraphqlErrorBuilder;
import graphql.annotations.AnnotationsSchemaCreator;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;
import graphql.execution.DataFetcherExceptionHandler;
import graphql.execution.DataFetcherExceptionHandlerParameters;
import graphql.execution.DataFetcherExceptionHandlerResult;
import graphql.schema.DataFetcher;
import graphql.schema.FieldCoordinates;
import graphql.schema.GraphQLCodeRegistry;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLNamedType;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLSchema;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.osgi.annotations.GraphQLOsgiService;
import org.selveno.modules.graphql.provider.dxm.security.GraphQLRequiresPermission;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.usermanager.SelvenoUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POST {@code {query, variables}} (or GET {@code ?query=}) as the thread's current user. The schema is the Query and
 * Mutation roots extended by every {@link DXGraphQLExtensionsProvider}'s classes, rebuilt when providers come or go.
 * Each field first enforces {@link GraphQLRequiresPermission} and fills the {@code @Inject @GraphQLOsgiService} fields
 * of its source object. An exception's message is the error's message; the HTTP request is in the GraphQL context
 * under {@code HttpServletRequest.class}.
 */
public final class Graph extends HttpServlet {
    public static final String COMPONENT = "graphql.kickstart.servlet.OsgiGraphQLHttpServlet";
    private static final Logger LOG = LoggerFactory.getLogger(Graph.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final transient Registry registry;
    private final transient Map<Class<?>, List<Field>> injected = new ConcurrentHashMap<>();
    private transient volatile GraphQL graphQL;

    Graph(Registry registry) {
        this.registry = registry;
        registry.listen(this::changed, this::changed);
    }

    private void changed(Registry.Service s) {
        if (s.object() instanceof DXGraphQLExtensionsProvider) {
            graphQL = null;
        }
    }

    /** The @GraphQLTypeExtension classes of the provider's own package. */
    public static List<Class<?>> typeExtensionsIn(Class<?> provider) {
        String pkg = provider.getPackageName();
        String dir = pkg.replace('.', '/');
        List<String> names = new ArrayList<>();
        try {
            File location = new File(provider.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (location.isDirectory()) {
                try (Stream<Path> files = Files.list(location.toPath().resolve(dir))) {
                    files.map(f -> f.getFileName().toString()).forEach(names::add);
                }
            } else {
                try (JarFile jar = new JarFile(location)) {
                    for (JarEntry e : Collections.list(jar.entries())) {
                        String n = e.getName();
                        if (n.startsWith(dir + "/") && n.indexOf('/', dir.length() + 1) < 0) {
                            names.add(n.substring(dir.length() + 1));
                        }
                    }
                }
            }
            List<Class<?>> found = new ArrayList<>();
            for (String name : names) {
                if (name.endsWith(".class")) {
                    Class<?> c = Class.forName(pkg + "." + name.substring(0, name.length() - 6), false, provider.getClassLoader());
                    if (c.isAnnotationPresent(GraphQLTypeExtension.class)) {
                        found.add(c);
                    }
                }
            }
            return found;
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot list the GraphQL extensions of " + pkg, e);
        }
    }

    private synchronized GraphQL graphQL() {
        if (graphQL == null) {
            AnnotationsSchemaCreator.Builder builder = AnnotationsSchemaCreator.newAnnotationsSchema()
                    .query(DXGraphQLProvider.Query.class).setAlwaysPrettify(true);
            boolean mutations = false;
            for (DXGraphQLExtensionsProvider provider : registry.all(DXGraphQLExtensionsProvider.class)) {
                for (Class<?> extension : provider.getExtensions()) {
                    builder.typeExtension(extension);
                    mutations |= extension.getAnnotation(GraphQLTypeExtension.class).value() == DXGraphQLProvider.Mutation.class;
                }
            }
            if (mutations) {
                builder.mutation(DXGraphQLProvider.Mutation.class);
            }
            GraphQLSchema schema = builder.build();
            GraphQLCodeRegistry codes = schema.getCodeRegistry();
            GraphQLCodeRegistry.Builder wrapped = GraphQLCodeRegistry.newCodeRegistry(codes);
            for (GraphQLNamedType type : schema.getAllTypesAsList()) {
                if (type instanceof GraphQLObjectType object && !object.getName().startsWith("__")) {
                    for (GraphQLFieldDefinition field : object.getFieldDefinitions()) {
                        FieldCoordinates at = FieldCoordinates.coordinates(object.getName(), field.getName());
                        wrapped.dataFetcher(at, guarded(codes.getDataFetcher(at, field)));
                    }
                }
            }
            schema = schema.transform(b -> b.codeRegistry(wrapped.build()));
            graphQL = GraphQL.newGraphQL(schema).defaultDataFetcherExceptionHandler(new Errors()).build();
        }
        return graphQL;
    }

    private DataFetcher<?> guarded(DataFetcher<?> fetcher) {
        Method method = methodOf(fetcher);
        GraphQLRequiresPermission required = method == null ? null : method.getAnnotation(GraphQLRequiresPermission.class);
        return env -> {
            if (required != null && !allowed(required.value())) {
                throw new DataFetchingException("Permission denied");
            }
            Object source = env.getSource();
            if (source != null) {
                inject(source);
            }
            return fetcher.get(env);
        };
    }

    /** The Java method behind a field, where the fetcher keeps one. */
    private static Method methodOf(DataFetcher<?> fetcher) {
        for (Class<?> k = fetcher.getClass(); k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getType() == Method.class) {
                    try {
                        f.setAccessible(true);
                        return (Method) f.get(fetcher);
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    static boolean allowed(String permission) {
        SelvenoUser user = JCRSessionFactory.getInstance().getCurrentUser();
        return Content.get().withSystemReader(s -> Users.get().hasPermission(user, s.getRootNode(), permission));
    }

    private void inject(Object source) throws IllegalAccessException {
        List<Field> fields = injected.computeIfAbsent(source.getClass(), cls -> {
            List<Field> list = new ArrayList<>();
            for (Class<?> k = cls; k != null; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Inject.class) && f.isAnnotationPresent(GraphQLOsgiService.class)) {
                        f.setAccessible(true);
                        list.add(f);
                    }
                }
            }
            return list;
        });
        for (Field f : fields) {
            f.set(source, registry.find(f.getType(), null));
        }
    }

    /** The error's message is the exception's own, under the reflection wrappers. */
    private static final class Errors implements DataFetcherExceptionHandler {
        @Override
        public CompletableFuture<DataFetcherExceptionHandlerResult> handleException(DataFetcherExceptionHandlerParameters params) {
            Throwable e = params.getException();
            while (e.getCause() != null && (e instanceof InvocationTargetException || e.getClass() == RuntimeException.class)) {
                e = e.getCause();
            }
            if (!(e instanceof DataFetchingException)) {
                LOG.warn("GraphQL field {} failed: {}", params.getPath(), e.toString());
            }
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return CompletableFuture.completedFuture(DataFetcherExceptionHandlerResult.newResult()
                    .error(GraphqlErrorBuilder.newError(params.getDataFetchingEnvironment()).message(message).build()).build());
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // GET passes no variables and ignores a variables parameter, while the
        // graphql-java-servlet GET endpoint reads variables from it.
        execute(req, resp, req.getParameter("query"), null, req.getParameter("operationName"));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A JSON array body, which graphql-java-servlet runs as a batch of queries, has no query
        // field here, so path("query").asText(null) gives null and the answer is 400 No query.
        JsonNode body = JSON.readTree(req.getInputStream());
        JsonNode variables = body == null ? null : body.get("variables");
        execute(req, resp, body == null ? null : body.path("query").asText(null),
                variables != null && variables.isObject() ? JSON.convertValue(variables, Map.class) : null,
                body == null ? null : body.path("operationName").asText(null));
    }

    @SuppressWarnings("unchecked")
    private void execute(HttpServletRequest req, HttpServletResponse resp, String query, Map<?, ?> variables, String operation)
            throws IOException {
        if (query == null || query.isBlank()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No query");
            return;
        }
        ExecutionInput input = ExecutionInput.newExecutionInput().query(query).operationName(operation)
                .variables(variables == null ? Map.of() : (Map<String, Object>) variables)
                .graphQLContext(Map.of(HttpServletRequest.class, req)).build();
        Map<String, Object> result = graphQL().execute(input).toSpecification();
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getOutputStream().write(JSON.writeValueAsBytes(result));
    }
}
