/* Stand-in of the Selveno platform (stubs/): the content repositories (Oak, in memory), their node types and seed. */
package org.selveno.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.nodetype.NodeType;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two Oak repositories, one for the {@code default} workspace and one for {@code live}; the seed goes into both with
 * the same identifiers. Node types come from CND files; each type remembers the module (system id) that declared it.
 */
public final class Content {
    private static final Logger LOG = LoggerFactory.getLogger(Content.class);
    public static final String DEFAULT = "default";
    public static final String LIVE = "live";
    static final String[] SEEDED = {"/sites", "/users", "/groups", "/settings", "/workflowTasks"};

    private static volatile Content current;

    private final Map<String, Repository> repositories = new HashMap<>();
    private final Map<String, String> systemIds = new HashMap<>();
    private final Map<String, Set<String>> i18n = new HashMap<>();
    private final Map<String, Attributes> attributes = new HashMap<>();

    /** The platform's additions to a property definition: its selector and options, hidden, i18n. */
    record Attributes(int selector, Map<String, String> options, boolean hidden, boolean i18n) {
    }

    private static final Map<String, Integer> SELECTORS = Map.of("smalltext", 1, "richtext", 2, "datetimepicker", 3,
            "datepicker", 4, "textarea", 5, "choicelist", 10);
    private Session systemReader;
    private final Map<javax.jcr.observation.EventListener, Session> observing = new java.util.concurrent.ConcurrentHashMap<>();

    /** A piece of work on a raw session. */
    public interface Work<T> {
        T run(Session session) throws RepositoryException;
    }

    public static Content get() {
        return current;
    }

    static Content start() throws Exception {
        Content content = new Content();
        content.repositories.put(DEFAULT, new Jcr().createRepository());
        content.repositories.put(LIVE, new Jcr().createRepository());
        content.systemReader = content.login(DEFAULT);
        current = content;
        try (InputStream in = Content.class.getResourceAsStream("platform.cnd")) {
            content.registerCnd(new String(in.readAllBytes(), StandardCharsets.UTF_8), "system");
        }
        return content;
    }

    void stop() {
        List.copyOf(observing.keySet()).forEach(this::unobserve);
        systemReader.logout();
        repositories.values().forEach(r -> {
            if (r instanceof org.apache.jackrabbit.api.JackrabbitRepository jr) {
                jr.shutdown();
            }
        });
    }

    /** A raw session with every right on the workspace's repository. */
    public Session login(String workspace) throws RepositoryException {
        Repository repository = repositories.get(workspace);
        if (repository == null) {
            throw new javax.jcr.NoSuchWorkspaceException(workspace);
        }
        return repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
    }

    /** Registers a listener service with the observation of its workspace, for its path, event and node types. */
    void observe(org.selveno.services.content.DefaultEventListener listener) throws RepositoryException {
        Session session = login(listener.getWorkspace());
        session.getWorkspace().getObservationManager().addEventListener(listener, listener.getEventTypes(), listener.getPath(),
                true, null, listener.getNodeTypes(), false);
        observing.put(listener, session);
    }

    void unobserve(Object listener) {
        Session session = observing.remove(listener);
        if (session != null) {
            try {
                session.getWorkspace().getObservationManager().removeEventListener((javax.jcr.observation.EventListener) listener);
            } catch (RepositoryException e) {
                LOG.warn("could not remove listener {}: {}", listener, e.toString());
            }
            session.logout();
        }
    }

    /** Reads through one shared system session of the default workspace (users, groups, settings). */
    public synchronized <T> T withSystemReader(Work<T> work) {
        try {
            systemReader.refresh(false);
            return work.run(systemReader);
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Pattern TYPE = Pattern.compile("^\\s*\\[([^\\]]+)\\]");
    private static final Pattern PROPERTY =
            Pattern.compile("^(\\s*-\\s*)(\\S+)(\\s*\\(\\s*\\w+)(\\s*,\\s*\\w+(?:\\[[^\\]]*\\])?)?(\\s*\\).*)$");

    /**
     * Reads the platform's additions to CND on property lines, {@code i18n} (kept per language), {@code hidden} and a
     * selector after the type ({@code (string, richtext)}, {@code (string, choicelist[key])}), and gives back plain CND.
     */
    private String platformAttributes(String cnd) {
        StringBuilder plain = new StringBuilder();
        String type = null;
        for (String line : cnd.split("\n", -1)) {
            Matcher t = TYPE.matcher(line);
            if (t.find()) {
                type = t.group(1).trim().split("\\s+")[0];
            }
            Matcher p = PROPERTY.matcher(line);
            if (p.matches() && type != null) {
                String rest = p.group(5);
                boolean translated = rest.matches(".*\\bi18n\\b.*");
                boolean hidden = rest.matches(".*\\bhidden\\b.*");
                if (translated) {
                    i18n.computeIfAbsent(type, k -> new HashSet<>()).add(p.group(2));
                }
                String selector = p.group(4) == null ? "" : p.group(4).replaceFirst("^\\s*,\\s*", "");
                Map<String, String> options = new HashMap<>();
                int bracket = selector.indexOf('[');
                if (bracket >= 0) {
                    for (String option : selector.substring(bracket + 1, selector.length() - 1).split(",")) {
                        String[] kv = option.trim().split("=", 2);
                        options.put(kv[0], kv.length > 1 ? kv[1] : "");
                    }
                    selector = selector.substring(0, bracket);
                }
                String propertyType = p.group(3).replaceAll("[\\s(]", "").toLowerCase(Locale.ROOT);
                int code = !selector.isEmpty() ? SELECTORS.getOrDefault(selector.toLowerCase(Locale.ROOT), 0)
                        : propertyType.equals("string") ? 1 : propertyType.equals("date") ? 3 : 0;
                attributes.put(type + "|" + p.group(2), new Attributes(code, options, hidden, translated));
                line = p.group(1) + p.group(2) + p.group(3) + rest.replaceAll("\\b(i18n|hidden)\\b", "");
            }
            plain.append(line).append('\n');
        }
        return plain.toString();
    }

    /** The platform attributes of a property definition (a plain one when its CND gave none). */
    synchronized Attributes attributes(String declaringType, String property, int requiredType) {
        Attributes a = attributes.get(declaringType + "|" + property);
        return a != null ? a : new Attributes(requiredType == javax.jcr.PropertyType.STRING ? 1 : 0, Map.of(), false, false);
    }

    /** A registered node type, as the modules see it. */
    public org.selveno.services.content.nodetypes.ExtendedNodeType nodeType(String name) {
        return withSystemReader(s -> Wrap.nodeType(s.getWorkspace().getNodeTypeManager().getNodeType(name)));
    }

    /** Forgets which types a module declared; their definitions stay in the repositories, which still hold their nodes. */
    public synchronized void unregister(String systemId) {
        systemIds.values().removeIf(systemId::equals);
    }

    /** Whether the property is kept per language on that node (declared i18n by one of its types or their supertypes). */
    public synchronized boolean isI18n(Node node, String name) throws RepositoryException {
        List<NodeType> types = new ArrayList<>(List.of(node.getMixinNodeTypes()));
        types.add(node.getPrimaryNodeType());
        for (NodeType t : types) {
            if (i18n.getOrDefault(t.getName(), Set.of()).contains(name)) {
                return true;
            }
            for (NodeType s : t.getSupertypes()) {
                if (i18n.getOrDefault(s.getName(), Set.of()).contains(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Registers the node types of a CND text in both workspaces, as declared by that module. */
    public synchronized void registerCnd(String text, String systemId) throws Exception {
        String cnd = platformAttributes(text);
        for (String workspace : List.of(DEFAULT, LIVE)) {
            Session s = login(workspace);
            try {
                for (NodeType type : CndImporter.registerNodeTypes(new StringReader(cnd), s, true)) {
                    systemIds.put(type.getName(), systemId);
                }
            } finally {
                s.logout();
            }
        }
    }

    public synchronized String systemId(String nodeType) {
        return systemIds.get(nodeType);
    }

    /** Loads the seed: users, groups and content with their grants, in both workspaces. */
    void seed(InputStream in) throws Exception {
        JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        Session s = login(DEFAULT);
        try {
            JSONArray grants = seed.optJSONArray("rootGrants");
            if (grants != null) {
                s.getRootNode().setProperty("j:grants", strings(grants));
            }
            JSONArray nodes = seed.getJSONArray("nodes");
            for (int i = 0; i < nodes.length(); i++) {
                create(s.getRootNode(), nodes.getJSONObject(i));
            }
            s.save();
            Session live = login(LIVE);
            try {
                if (grants != null) {
                    live.getRootNode().setProperty("j:grants", strings(grants));
                }
                for (String path : SEEDED) {
                    if (s.nodeExists(path)) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        s.exportSystemView(path, out, false, false);
                        live.importXML("/", new ByteArrayInputStream(out.toByteArray()),
                                ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
                    }
                }
                live.save();
            } finally {
                live.logout();
            }
        } finally {
            s.logout();
        }
        LOG.info("seed loaded");
    }

    private static String[] strings(JSONArray array) {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }

    /**
     * One node of the seed: {@code name}, {@code type}, {@code mixins}, {@code grants}, {@code aclInheritanceBreak}, {@code i18n}
     * ({@code {lang: {name: value}}}), {@code children} (a list of nodes); every other key is a property.
     */
    private static void create(Node parent, JSONObject spec) throws RepositoryException {
        String type = spec.optString("type", "nt:unstructured");
        if (!parent.getSession().getWorkspace().getNodeTypeManager().hasNodeType(type)) {
            LOG.info("seed: {} skipped, its type {} comes with a module that is not here", spec.getString("name"), type);
            return;
        }
        Node node = parent.addNode(spec.getString("name"), type);
        JSONArray mixins = spec.optJSONArray("mixins");
        for (int i = 0; mixins != null && i < mixins.length(); i++) {
            node.addMixin(mixins.getString(i));
        }
        if (spec.has("grants") || spec.has("aclInheritanceBreak")) {
            node.addMixin("jmix:accessControlled");
            if (spec.has("grants")) {
                node.setProperty("j:grants", strings(spec.getJSONArray("grants")));
            }
            node.setProperty("j:aclInheritanceBreak", spec.optBoolean("aclInheritanceBreak", false));
        }
        for (String key : spec.keySet()) {
            Object value = spec.get(key);
            switch (key) {
                case "name", "type", "mixins", "grants", "aclInheritanceBreak" -> { }
                case "i18n" -> {
                    JSONObject languages = (JSONObject) value;
                    for (String lang : languages.keySet()) {
                        Node translation = node.addNode("j:translation_" + lang, "jnt:translation");
                        translation.setProperty("jcr:language", lang);
                        JSONObject props = languages.getJSONObject(lang);
                        for (String prop : props.keySet()) {
                            translation.setProperty(prop, props.getString(prop));
                        }
                    }
                }
                case "children" -> {
                    JSONArray children = (JSONArray) value;
                    for (int i = 0; i < children.length(); i++) {
                        create(node, children.getJSONObject(i));
                    }
                }
                default -> {
                    if (value instanceof JSONArray array) {
                        node.setProperty(key, strings(array));
                    } else if (value instanceof Boolean b) {
                        node.setProperty(key, b);
                    } else if (value instanceof Number n) {
                        node.setProperty(key, n.longValue());
                    } else {
                        node.setProperty(key, value.toString());
                    }
                }
            }
        }
    }
}
