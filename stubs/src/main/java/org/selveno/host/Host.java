/* Stand-in of the Selveno platform (stubs/): starts the platform's services and loads the modules on the class path. */
package org.selveno.host;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.EventAdmin;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.scheduler.SchedulerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The platform stand-in: content repositories with the seed, the .cfg folder and ConfigurationAdmin, EventAdmin, the
 * Quartz scheduler, the HTTP server, and the modules' components. Start: {@code Host.main}, or {@link #start} in tests.
 */
public final class Host {
    private static final Logger LOG = LoggerFactory.getLogger(Host.class);

    static {
        // Lets HttpClient send a Host header, so that tests and tries can stand for several host names.
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
    }

    private final Registry registry;
    private final Content content;
    private final Configs configs;
    private final Events events;
    private final Scheduler scheduler;
    private final Components components;
    private final Web web;

    private Host(Path etc, int port) throws Exception {
        registry = Registry.reset();
        Path work = Files.createTempDirectory("selveno-etc");
        try (Stream<Path> files = Files.isDirectory(etc) ? Files.list(etc) : Stream.empty()) {
            for (Path f : files.filter(f -> f.toString().endsWith(".cfg")).toList()) {
                Files.copy(f, work.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.setProperty("karaf.etc", work.toString());
        List<Components.Bundle> bundles = Components.bundles();
        content = Content.start();
        for (Components.Bundle bundle : bundles) {
            String cnd = bundle.definitions();
            if (cnd != null) {
                content.registerCnd(cnd, bundle.name());
            }
        }
        try (InputStream seed = Host.class.getResourceAsStream("seed.json")) {
            content.seed(seed);
        }
        configs = new Configs(work);
        configs.feedFactories(registry);
        registry.register(configs, ConfigurationAdmin.class);
        events = new Events(registry);
        registry.register(events, EventAdmin.class);
        Properties quartz = new Properties();
        quartz.setProperty("org.quartz.scheduler.instanceName", "selveno-" + System.nanoTime());
        quartz.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        quartz.setProperty("org.quartz.threadPool.threadCount", "3");
        quartz.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        quartz.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        scheduler = new StdSchedulerFactory(quartz).getScheduler();
        scheduler.addGlobalJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "close-sessions";
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                JCRSessionFactory.getInstance().closeAllSessions();
                if (e != null) {
                    LOG.warn("job {} failed: {}", context.getJobDetail().getFullName(), e.toString());
                }
            }
        });
        scheduler.start();
        registry.register(new SchedulerService(scheduler), SchedulerService.class);
        registry.register(new org.selveno.modules.jahiaauth.service.SettingsService(),
                org.selveno.modules.jahiaauth.service.SettingsService.class);
        registry.register(new org.selveno.services.provisioning.ProvisioningManager(),
                org.selveno.services.provisioning.ProvisioningManager.class);
        registry.register(new Graph(registry), List.of(javax.servlet.http.HttpServlet.class.getName()),
                Map.of("alias", "/graphql", "component.name", Graph.COMPONENT));
        registry.register(new Mcp(registry), List.of(javax.servlet.http.HttpServlet.class.getName()), Map.of("alias", "/mcp"));
        registry.modules(bundles.stream().map(Components.Bundle::name).collect(java.util.stream.Collectors.toSet()));
        registry.listen(s -> {
            if (s.object() instanceof DefaultEventListener listener) {
                try {
                    content.observe(listener);
                } catch (javax.jcr.RepositoryException e) {
                    LOG.error("listener {} not registered: {}", listener, e.toString());
                }
            }
        }, s -> content.unobserve(s.object()));
        Outside.start(registry);
        web = new Web(registry, port);
        components = new Components(registry, configs);
        for (Components.Bundle bundle : bundles) {
            components.load(bundle);
        }
        components.refresh();
        components.report();
        LOG.info("host ready on http://localhost:{}/ with modules {}", web.port(), bundles.stream().map(Components.Bundle::name).toList());
    }

    /** Starts the stand-in with the .cfg files of that folder (copied to a work folder) and the HTTP port (0: any). */
    public static Host start(Path etc, int port) throws Exception {
        return new Host(etc, port);
    }

    /** Starts it as the tests do: the repository's stubs/etc, any free port. */
    public static Host start() throws Exception {
        Path etc = Files.isDirectory(Path.of("stubs/etc")) ? Path.of("stubs/etc") : Path.of("../stubs/etc");
        return start(etc, 0);
    }

    public int port() {
        return web.port();
    }

    public Path etc() {
        return configs.folder();
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    /** Stops and starts a component again (by its name, the class name by default), as a bundle restart does. */
    public void restart(String componentName) {
        components.restart(componentName);
    }

    public Registry registry() {
        return registry;
    }

    /**
     * Sends a request to this host as an HTTP client would: {@code credentials} "user:password" for Basic sign-in or
     * null, {@code body} a JSON text to POST or null for a GET, {@code headers} more name/value pairs.
     */
    public HttpResponse<String> send(String path, String credentials, String body, String... headers) throws Exception {
        HttpRequest.Builder request = request(path, headers);
        if (credentials != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts a GraphQL query (with variables, or null) to /modules/graphql and gives back the JSON answer. */
    public JSONObject graphql(String credentials, String query, JSONObject variables) throws Exception {
        JSONObject body = new JSONObject().put("query", query).put("variables", variables == null ? new JSONObject() : variables);
        return new JSONObject(send("/modules/graphql", credentials, body.toString()).body());
    }

    /** Posts the sign-in form to /cms/login as a browser would: {@code form} is the URL-encoded body. */
    public HttpResponse<String> signIn(String form, String... headers) throws Exception {
        HttpRequest.Builder request = request("/cms/login", headers).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder request(String path, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port() + path));
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return request;
    }

    public void stop() throws Exception {
        Outside.stop();
        web.stop();
        components.stop();
        scheduler.shutdown(true);
        events.stop();
        content.stop();
        try (Stream<Path> files = Files.list(configs.folder())) {
            for (Path f : files.toList()) {
                Files.delete(f);
            }
        }
        Files.delete(configs.folder());
    }

    public static void main(String[] args) throws Exception {
        Host host = start(Path.of(System.getProperty("selveno.etc", "stubs/etc")), Integer.getInteger("selveno.port", 8080));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                LOG.warn("stop failed: {}", e.toString());
            }
        }));
        Thread.currentThread().join();
    }
}
