/* Stand-in of the Selveno platform (stubs/): a small declarative-services runtime over the OSGI-INF descriptors. */
package org.selveno.host;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads each module's component descriptors (named by the Service-Component manifest header, as bnd writes them),
 * creates a component once its mandatory references and configuration are there, injects its references
 * (constructor, field or bind method), passes its configuration and registers its services.
 */
public final class Components {
    private static final Logger LOG = LoggerFactory.getLogger(Components.class);

    record Reference(String name, String type, boolean optional, boolean multiple, boolean dynamic, String bind,
                     String unbind, String field, Integer parameter, String target) {
    }

    record Descriptor(String name, String className, String activate, String deactivate,
                      String modified, String policy, List<String> pids, int init, List<String> services,
                      Map<String, Object> properties, List<Reference> references) {
    }

    /** One component configuration: a descriptor with the configuration it runs with. */
    final class Component {
        final Descriptor d;
        final String configPid;
        Object instance;
        Map<String, Object> props;
        final List<Registry.Service> registered = new ArrayList<>();
        final Map<String, List<Registry.Service>> bound = new HashMap<>();

        Component(Descriptor d, String configPid) {
            this.d = d;
            this.configPid = configPid;
        }

        boolean active() {
            return instance != null;
        }
    }

    private final Registry registry;
    private final Configs configs;
    private final List<Descriptor> descriptors = new ArrayList<>();
    private final List<Component> components = new ArrayList<>();
    private boolean refreshing;
    private boolean again;

    Components(Registry registry, Configs configs) {
        this.registry = registry;
        this.configs = configs;
        registry.listen(this::registered, this::unregistered);
        configs.onChange(this::configurationChanged);
    }

    /** A module on the class path: its bundle name, manifest and the URL its files are under. */
    record Bundle(String name, Manifest manifest, String base) {
        /** The module's node type definitions, null when it has none. */
        String definitions() throws java.io.IOException {
            try (InputStream in = new URL(base + "META-INF/definitions.cnd").openStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            } catch (java.io.FileNotFoundException e) {
                return null;
            }
        }
    }

    /** The modules on the class path: the bundles of org.selveno.community packages. */
    static List<Bundle> bundles() throws Exception {
        List<Bundle> bundles = new ArrayList<>();
        for (URL url : java.util.Collections.list(Components.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = url.openStream()) {
                Manifest m = new Manifest(in);
                String name = m.getMainAttributes().getValue("Bundle-SymbolicName");
                String packages = m.getMainAttributes().getValue("Private-Package") + "," + m.getMainAttributes().getValue("Export-Package");
                if (name != null && packages.contains("org.selveno.community")) {
                    String s = url.toString();
                    bundles.add(new Bundle(name, m, s.substring(0, s.length() - "META-INF/MANIFEST.MF".length())));
                }
            }
        }
        return bundles;
    }

    void load(Bundle bundle) throws Exception {
        String components = bundle.manifest().getMainAttributes().getValue("Service-Component");
        for (String path : components == null ? new String[0] : components.split(",")) {
            try (InputStream in = new URL(bundle.base() + path.trim()).openStream()) {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                descriptors.add(parse(f.newDocumentBuilder().parse(in).getDocumentElement()));
            }
        }
    }

    private static Descriptor parse(Element c) {
        String name = c.getAttribute("name");
        Element impl = (Element) c.getElementsByTagName("implementation").item(0);
        List<String> services = new ArrayList<>();
        NodeList provides = c.getElementsByTagName("provide");
        for (int i = 0; i < provides.getLength(); i++) {
            services.add(((Element) provides.item(i)).getAttribute("interface"));
        }
        Map<String, Object> props = new LinkedHashMap<>();
        NodeList propList = c.getElementsByTagName("property");
        for (int i = 0; i < propList.getLength(); i++) {
            Element p = (Element) propList.item(i);
            String type = p.hasAttribute("type") ? p.getAttribute("type") : "String";
            if (p.hasAttribute("value")) {
                props.put(p.getAttribute("name"), typed(type, p.getAttribute("value")));
            } else {
                List<Object> values = new ArrayList<>();
                for (String line : p.getTextContent().split("\n")) {
                    if (!line.isBlank()) {
                        values.add(typed(type, line.trim()));
                    }
                }
                props.put(p.getAttribute("name"), "String".equals(type) ? values.toArray(new String[0]) : values.toArray());
            }
        }
        List<Reference> refs = new ArrayList<>();
        NodeList refList = c.getElementsByTagName("reference");
        for (int i = 0; i < refList.getLength(); i++) {
            Element r = (Element) refList.item(i);
            String card = r.hasAttribute("cardinality") ? r.getAttribute("cardinality") : "1..1";
            refs.add(new Reference(r.getAttribute("name"), r.getAttribute("interface"), card.startsWith("0"), card.endsWith("n"),
                    "dynamic".equals(r.getAttribute("policy")), attr(r, "bind"), attr(r, "unbind"), attr(r, "field"),
                    r.hasAttribute("parameter") ? Integer.valueOf(r.getAttribute("parameter")) : null, attr(r, "target")));
        }
        List<String> pids = c.hasAttribute("configuration-pid")
                ? List.of(c.getAttribute("configuration-pid").trim().split("\\s+")) : List.of(name);
        return new Descriptor(name, impl.getAttribute("class"), c.hasAttribute("activate") ? c.getAttribute("activate") : "activate",
                c.hasAttribute("deactivate") ? c.getAttribute("deactivate") : "deactivate", attr(c, "modified"),
                c.hasAttribute("configuration-policy") ? c.getAttribute("configuration-policy") : "optional", pids,
                c.hasAttribute("init") ? Integer.parseInt(c.getAttribute("init")) : 0, services, props, refs);
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static Object typed(String type, String value) {
        return switch (type) {
            case "Integer" -> Integer.valueOf(value);
            case "Long" -> Long.valueOf(value);
            case "Boolean" -> Boolean.valueOf(value);
            case "Float" -> Float.valueOf(value);
            case "Double" -> Double.valueOf(value);
            default -> value;
        };
    }

    /** Creates, binds and activates what can run now; repeats while a registration changes the picture. */
    synchronized void refresh() {
        if (refreshing) {
            again = true;
            return;
        }
        refreshing = true;
        try {
            do {
                again = false;
                syncConfigurations();
                for (Component c : List.copyOf(components)) {
                    if (!c.active() && waitingFor(c) == null) {
                        activate(c);
                    }
                }
            } while (again);
        } finally {
            refreshing = false;
        }
    }

    /** One component per configuration it can run with: none, its own pid, or each factory configuration. */
    private void syncConfigurations() {
        for (Descriptor d : descriptors) {
            List<String> wanted = new ArrayList<>();
            if (!"ignore".equals(d.policy())) {
                // Only the first configuration pid is consulted, here and through configPid in
                // properties(); OSGi Declarative Services merges the configurations of all the
                // pids a component lists.
                String pid = d.pids().get(0);
                if (configs.properties(pid) != null) {
                    wanted.add(pid);
                } else {
                    wanted.addAll(configs.factoryPids(pid));
                }
            }
            if (wanted.isEmpty() && !"require".equals(d.policy())) {
                wanted.add(null);
            }
            for (Component c : List.copyOf(components)) {
                if (c.d == d && !wanted.contains(c.configPid)) {
                    deactivate(c);
                    components.remove(c);
                }
            }
            for (String pid : wanted) {
                if (components.stream().noneMatch(c -> c.d == d && Objects.equals(c.configPid, pid))) {
                    components.add(new Component(d, pid));
                }
            }
        }
    }

    /** The mandatory reference a component waits for, or null when it can start. */
    private String waitingFor(Component c) {
        for (Reference r : c.d.references()) {
            if (!r.optional() && registry.all(r.type(), target(c, r)).isEmpty()) {
                return "reference " + r.name() + " (" + r.type() + ")";
            }
        }
        return null;
    }

    private String target(Component c, Reference r) {
        Object configured = properties(c).get(r.name() + ".target");
        return configured != null ? configured.toString() : r.target();
    }

    private Map<String, Object> properties(Component c) {
        Map<String, Object> props = new LinkedHashMap<>(c.d.properties());
        if (c.configPid != null) {
            Dictionary<String, Object> config = configs.properties(c.configPid);
            if (config != null) {
                for (String key : java.util.Collections.list(config.keys())) {
                    props.put(key, config.get(key));
                }
            }
        }
        // Only component.name is added; Declarative Services also gives each component
        // configuration a component.id property.
        props.put("component.name", c.d.name());
        return props;
    }

    private void activate(Component c) {
        try {
            c.props = properties(c);
            Class<?> cls = Class.forName(c.d.className());
            for (Reference r : c.d.references()) {
                c.bound.put(r.name(), new ArrayList<>(registry.all(r.type(), target(c, r))));
            }
            Object instance = construct(c, cls);
            for (Reference r : c.d.references()) {
                if (r.parameter() == null) {
                    inject(c, instance, r);
                }
            }
            c.instance = instance;
            callLifecycle(c, c.d.activate(), c.props);
            LOG.info("started {}", c.d.name() + (c.configPid != null && !c.configPid.equals(c.d.name()) ? " [" + c.configPid + "]" : ""));
            if (!c.d.services().isEmpty()) {
                // A satisfied component is activated at once and its services are registered
                // afterwards; Declarative Services by default delays a component that provides a
                // service, registering the service first and activating the component only when it
                // is first used.
                c.registered.add(registry.register(instance, c.d.services(), c.props));
            }
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
            LOG.error("component {} failed to start: {}", c.d.name(), cause.toString(), cause);
            c.instance = null;
            c.bound.clear();
        }
    }

    private void deactivate(Component c) {
        if (!c.active()) {
            return;
        }
        c.registered.forEach(registry::unregister);
        c.registered.clear();
        try {
            callLifecycle(c, c.d.deactivate(), c.props);
        } catch (Throwable e) {
            LOG.warn("component {} failed to deactivate: {}", c.d.name(), e.toString());
        }
        c.instance = null;
        c.bound.clear();
        LOG.info("stopped {}", c.d.name());
    }

    synchronized void stop() {
        for (int i = components.size() - 1; i >= 0; i--) {
            deactivate(components.get(i));
        }
    }

    private Object construct(Component c, Class<?> cls) throws Exception {
        for (Constructor<?> ctor : cls.getDeclaredConstructors()) {
            if (ctor.getParameterCount() != c.d.init()) {
                continue;
            }
            Object[] args = new Object[ctor.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                final int index = i;
                Reference ref = c.d.references().stream().filter(r -> Objects.equals(r.parameter(), index)).findFirst().orElse(null);
                args[i] = ref != null ? referenceValue(c, ref, ctor.getParameterTypes()[i], ctor.getGenericParameterTypes()[i])
                        : activationArg(ctor.getParameterTypes()[i], c.props);
            }
            // Any declared constructor with the right parameter count is used, even a non-public
            // one; Declarative Services requires a public constructor.
            ctor.setAccessible(true);
            return ctor.newInstance(args);
        }
        throw new NoSuchMethodException(cls.getName() + " has no constructor of " + c.d.init() + " parameters");
    }

    /** The value of a reference for a field or parameter of that type: a service, or a list of them. */
    private Object referenceValue(Component c, Reference r, Class<?> type, java.lang.reflect.Type generic) {
        List<Registry.Service> services = c.bound.getOrDefault(r.name(), List.of());
        if (Collection.class.isAssignableFrom(type)) {
            boolean wantsMap = generic instanceof ParameterizedType p && p.getActualTypeArguments()[0].getTypeName().startsWith("java.util.Map");
            return new ArrayList<>(services.stream().map(s -> wantsMap ? s.properties() : s.object()).toList());
        }
        return services.isEmpty() ? null : services.get(0).object();
    }

    private void inject(Component c, Object instance, Reference r) throws Exception {
        if (r.field() != null) {
            Field f = field(instance.getClass(), r.field());
            f.setAccessible(true);
            f.set(instance, referenceValue(c, r, f.getType(), f.getGenericType()));
        }
        if (r.bind() != null) {
            List<Registry.Service> services = c.bound.getOrDefault(r.name(), List.of());
            for (Registry.Service s : r.multiple() ? services : services.stream().limit(1).toList()) {
                callBind(instance, r.bind(), s);
            }
        }
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> k = cls; k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void callBind(Object instance, String name, Registry.Service s) throws Exception {
        for (Class<?> k = instance.getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() == 0) {
                    continue;
                }
                Class<?>[] types = m.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // A Map parameter gets the service properties and every other parameter gets
                    // the service object, so a ServiceReference parameter, which Declarative
                    // Services fills with the service's reference, receives the object here.
                    args[i] = Map.class.isAssignableFrom(types[i]) ? s.properties() : s.object();
                }
                m.setAccessible(true);
                m.invoke(instance, args);
                return;
            }
        }
        throw new NoSuchMethodException(instance.getClass().getName() + "." + name);
    }

    private void callLifecycle(Component c, String name, Map<String, Object> props) throws Exception {
        if (name == null) {
            return;
        }
        for (Class<?> k = c.instance.getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && !Modifier.isStatic(m.getModifiers())) {
                    Object[] args = new Object[m.getParameterCount()];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = activationArg(m.getParameterTypes()[i], props);
                    }
                    m.setAccessible(true);
                    m.invoke(c.instance, args);
                    return;
                }
            }
        }
    }

    private static Object activationArg(Class<?> type, Map<String, Object> props) {
        if (Map.class.isAssignableFrom(type)) {
            return props;
        }
        if (type.isAnnotation()) {
            return configProxy(type, props);
        }
        // Only Map, annotation and int parameters get values here: ComponentContext or
        // BundleContext parameters, which Declarative Services supplies, get null, and an int,
        // which for deactivate carries the deactivation reason in Declarative Services, is always
        // 0.
        if (type == int.class) {
            return 0;
        }
        return null;
    }

    /** An annotation-typed configuration: each method reads its property ('_' read as '.'), or its default. */
    static Object configProxy(Class<?> type, Map<String, Object> props) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class || m.getDeclaringClass() == java.lang.annotation.Annotation.class) {
                return switch (m.getName()) {
                    case "annotationType" -> type;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> type.getName() + props;
                };
            }
            Object value = props.get(propertyName(m.getName()));
            return value == null ? m.getDefaultValue() : convert(value, m.getReturnType());
        });
    }

    static String propertyName(String method) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < method.length(); i++) {
            char ch = method.charAt(i);
            if (ch == '$') {
                if (method.startsWith("$_$", i)) {
                    sb.append('-');
                    i += 2;
                } else if (method.startsWith("$$", i)) {
                    sb.append('$');
                    i++;
                }
            } else if (ch == '_') {
                if (method.startsWith("__", i)) {
                    sb.append('_');
                    i++;
                } else {
                    sb.append('.');
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** A configuration value (often a String from a .cfg file) as the type asked. */
    static Object convert(Object value, Class<?> type) {
        if (type.isArray()) {
            Object[] items = value instanceof Collection<?> col ? col.toArray()
                    : value.getClass().isArray() ? toObjects(value)
                    : value.toString().isEmpty() ? new Object[0] : value.toString().split("\\s*,\\s*");
            Object array = Array.newInstance(type.getComponentType(), items.length);
            for (int i = 0; i < items.length; i++) {
                Array.set(array, i, convert(items[i], type.getComponentType()));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            Object[] items = toObjects(value);
            return items.length == 0 ? null : convert(items[0], type);
        }
        String s = value.toString().trim();
        if (type == String.class) {
            return value.toString();
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(s);
        } else if (type == int.class || type == Integer.class) {
            return s.isEmpty() ? 0 : Integer.parseInt(s);
        } else if (type == long.class || type == Long.class) {
            return s.isEmpty() ? 0L : Long.parseLong(s);
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(s);
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(s);
        } else if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(s)) {
                    return constant;
                }
            }
        }
        return value;
    }

    private static Object[] toObjects(Object array) {
        Object[] items = new Object[Array.getLength(array)];
        for (int i = 0; i < items.length; i++) {
            items[i] = Array.get(array, i);
        }
        return items;
    }

    /** A service came: bind it to active components with a dynamic or multiple reference, start waiting ones. */
    private void registered(Registry.Service s) {
        synchronized (this) {
            for (Component c : List.copyOf(components)) {
                if (!c.active()) {
                    continue;
                }
                for (Reference r : c.d.references()) {
                    if (s.types().contains(r.type()) && r.dynamic() && matches(c, r, s)) {
                        List<Registry.Service> list = c.bound.computeIfAbsent(r.name(), k -> new ArrayList<>());
                        if (r.multiple() || list.isEmpty()) {
                            list.add(s);
                            rebind(c, r, s, true);
                        }
                    }
                }
            }
        }
        refresh();
    }

    private boolean matches(Component c, Reference r, Registry.Service s) {
        Filter f = Registry.filter(target(c, r));
        return f == null || f.matches(s.properties());
    }

    /** A service left: unbind it, and stop the components that can't do without it. */
    private void unregistered(Registry.Service s) {
        synchronized (this) {
            for (Component c : List.copyOf(components)) {
                if (!c.active()) {
                    continue;
                }
                for (Reference r : c.d.references()) {
                    List<Registry.Service> list = c.bound.get(r.name());
                    if (list == null || !list.contains(s)) {
                        continue;
                    }
                    // When the only service of a mandatory unary dynamic reference leaves, the
                    // component is stopped, and refresh() may then start it again with another
                    // service; Declarative Services instead binds an available replacement to the
                    // running component. An optional unary reference is only unbound here and gets
                    // no replacement.
                    if (!r.dynamic() || (!r.optional() && list.size() == 1)) {
                        deactivate(c);
                        break;
                    }
                    list.remove(s);
                    rebind(c, r, s, false);
                }
            }
        }
        refresh();
    }

    private void rebind(Component c, Reference r, Registry.Service s, boolean bind) {
        try {
            if (r.field() != null) {
                inject(c, c.instance, new Reference(r.name(), r.type(), r.optional(), r.multiple(), r.dynamic(), null, null,
                        r.field(), null, r.target()));
            }
            String method = bind ? r.bind() : r.unbind();
            if (method != null) {
                callBind(c.instance, method, s);
            }
        } catch (Exception e) {
            LOG.warn("{}: could not {} {}: {}", c.d.name(), bind ? "bind" : "unbind", r.name(), e.toString());
        }
    }

    /** A configuration changed: modified where the component has it, else a restart; then start what can. */
    private void configurationChanged(String pid) {
        synchronized (this) {
            for (Component c : List.copyOf(components)) {
                if (!pid.equals(c.configPid) || !c.active()) {
                    continue;
                }
                if (configs.properties(pid) != null && c.d.modified() != null) {
                    try {
                        c.props = properties(c);
                        callLifecycle(c, c.d.modified(), c.props);
                        LOG.info("modified {}", c.d.name());
                    } catch (Exception e) {
                        LOG.error("component {} failed to apply its configuration: {}", c.d.name(), e.toString());
                    }
                } else {
                    deactivate(c);
                }
            }
        }
        refresh();
    }

    /** Stops and starts a component again, as a bundle restart does. */
    void restart(String componentName) {
        synchronized (this) {
            components.stream().filter(c -> c.d.name().equals(componentName)).forEach(this::deactivate);
        }
        refresh();
    }

    /** Logs each component that did not start, with what it waits for. */
    synchronized void report() {
        for (Descriptor d : descriptors) {
            List<Component> mine = components.stream().filter(c -> c.d == d).toList();
            if (mine.isEmpty()) {
                LOG.warn("not started {}: waits for configuration {}", d.name(), d.pids().get(0));
            }
            for (Component c : mine) {
                if (!c.active()) {
                    String waiting = waitingFor(c);
                    LOG.warn("not started {}: {}", d.name(), waiting != null ? "waits for " + waiting : "failed, see above");
                }
            }
        }
    }
}
