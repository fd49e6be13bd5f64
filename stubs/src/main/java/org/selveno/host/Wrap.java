/* Stand-in of the Selveno platform (stubs/): the JCR wrappers, one delegating proxy over Oak that wraps what comes back. */
package org.selveno.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import javax.jcr.Binary;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.Workspace;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;
import javax.jcr.query.Row;

import org.apache.jackrabbit.commons.iterator.PropertyIteratorAdapter;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRStoreService;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.interceptor.BaseInterceptor;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.usermanager.SelvenoUser;

/**
 * A session of a user (or a system session) over a raw Oak session: reads skip what the user may not read, property
 * writes and removals go through the registered interceptors, and every node, property, iterator and query result that
 * comes back is wrapped in turn.
 */
final class Wrap {
    static final String SITE_TYPE = "jnt:virtualsite";
    static final String TRANSLATION = "j:translation_";

    /** What a wrapped session knows. */
    static final class Ctx {
        final Session raw;
        final SelvenoUser user;
        final String workspace;
        final Locale locale;
        final Locale fallback;
        final boolean system;
        JCRSessionWrapper proxy;

        Ctx(Session raw, SelvenoUser user, String workspace, Locale locale, Locale fallback, boolean system) {
            this.raw = raw;
            this.user = user;
            this.workspace = workspace;
            this.locale = locale;
            this.fallback = fallback;
            this.system = system;
        }
    }

    private Wrap() {
    }

    static JCRSessionWrapper session(Session raw, SelvenoUser user, String workspace, Locale locale, Locale fallback, boolean system) {
        Ctx ctx = new Ctx(raw, user, workspace, locale, fallback, system);
        ctx.proxy = (JCRSessionWrapper) Proxy.newProxyInstance(Wrap.class.getClassLoader(),
                new Class<?>[] {JCRSessionWrapper.class}, new SessionHandler(ctx));
        return ctx.proxy;
    }

    static Node raw(Node node) {
        return Proxy.isProxyClass(node.getClass()) && Proxy.getInvocationHandler(node) instanceof NodeHandler h ? h.raw : node;
    }

    static boolean readable(Ctx ctx, Node raw) throws RepositoryException {
        return ctx.system || Users.get().hasPermission(ctx.user, raw, "jcr:read");
    }

    static JCRNodeWrapper node(Ctx ctx, Node raw) throws RepositoryException {
        boolean site = raw.isNodeType(SITE_TYPE);
        return (JCRNodeWrapper) Proxy.newProxyInstance(Wrap.class.getClassLoader(),
                new Class<?>[] {site ? JCRSiteNode.class : JCRNodeWrapper.class}, new NodeHandler(ctx, raw));
    }

    static JCRNodeIteratorWrapper nodes(Ctx ctx, NodeIterator raw) throws RepositoryException {
        List<JCRNodeWrapper> list = new ArrayList<>();
        while (raw.hasNext()) {
            Node n = raw.nextNode();
            if (!n.getName().startsWith(TRANSLATION) && readable(ctx, n)) {
                list.add(node(ctx, n));
            }
        }
        return new JCRNodeIteratorWrapper(list);
    }

    /** Wraps whatever a raw call gave back, as the declared return type asks. */
    static Object wrap(Ctx ctx, Object value, Class<?> declared) throws RepositoryException {
        if (value == null) {
            return null;
        } else if (value instanceof Node n) {
            return node(ctx, n);
        } else if (value instanceof Property p) {
            return property(ctx, p);
        } else if (value instanceof NodeIterator it) {
            return nodes(ctx, it);
        } else if (value instanceof PropertyIterator it) {
            List<Property> list = new ArrayList<>();
            while (it.hasNext()) {
                list.add(property(ctx, it.nextProperty()));
            }
            return new PropertyIteratorAdapter(list);
        } else if (value instanceof Session) {
            return ctx.proxy;
        } else if (value instanceof NodeType t) {
            return nodeType(t);
        } else if (value instanceof NodeType[] types) {
            ExtendedNodeType[] wrapped = new ExtendedNodeType[types.length];
            for (int i = 0; i < types.length; i++) {
                wrapped[i] = nodeType(types[i]);
            }
            return wrapped;
        } else if (value instanceof PropertyDefinition d) {
            return definition(d);
        } else if (value instanceof Row) {
            return pass(ctx, value, Row.class);
        } else if (declared.isInterface() && declared.getName().startsWith("javax.jcr.") && declared != Value.class
                && declared != Binary.class && declared != ValueFactory.class) {
            return pass(ctx, value, declared);
        }
        return value;
    }

    static JCRPropertyWrapper property(Ctx ctx, Property raw) throws RepositoryException {
        return property(ctx, raw, raw.getParent());
    }

    /** A property as a property of owner: for a translated property, the node it translates. */
    static JCRPropertyWrapper property(Ctx ctx, Property raw, Node owner) {
        return (JCRPropertyWrapper) Proxy.newProxyInstance(Wrap.class.getClassLoader(),
                new Class<?>[] {JCRPropertyWrapper.class}, new PropertyHandler(ctx, raw, owner));
    }

    static ExtendedNodeType nodeType(NodeType raw) {
        return (ExtendedNodeType) Proxy.newProxyInstance(Wrap.class.getClassLoader(), new Class<?>[] {ExtendedNodeType.class},
                (proxy, m, args) -> switch (m.getName()) {
                    case "getSystemId" -> Content.get().systemId(raw.getName());
                    case "getLabel" -> label(raw.getName());
                    case "equals" -> args[0] instanceof NodeType t && t.getName().equals(raw.getName());
                    case "hashCode" -> raw.getName().hashCode();
                    case "toString" -> raw.getName();
                    default -> wrapTypeResult(invoke(raw, m, args));
                });
    }

    static ExtendedPropertyDefinition definition(PropertyDefinition raw) {
        Content.Attributes attributes = Content.get().attributes(raw.getDeclaringNodeType().getName(), raw.getName(), raw.getRequiredType());
        return (ExtendedPropertyDefinition) Proxy.newProxyInstance(Wrap.class.getClassLoader(),
                new Class<?>[] {ExtendedPropertyDefinition.class}, (proxy, m, args) -> switch (m.getName()) {
                    case "getSelector" -> attributes.selector();
                    case "getSelectorOptions" -> attributes.options();
                    case "isHidden" -> attributes.hidden();
                    case "isInternationalized" -> attributes.i18n();
                    case "getLabel" -> label(raw.getName());
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> raw.getName();
                    default -> wrapTypeResult(invoke(raw, m, args));
                });
    }

    /** A name's label: the name without its prefix. */
    private static String label(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    private static Object wrapTypeResult(Object value) {
        if (value instanceof NodeType t) {
            return nodeType(t);
        } else if (value instanceof PropertyDefinition d) {
            return definition(d);
        } else if (value instanceof PropertyDefinition[] defs) {
            ExtendedPropertyDefinition[] wrapped = new ExtendedPropertyDefinition[defs.length];
            for (int i = 0; i < defs.length; i++) {
                wrapped[i] = definition(defs[i]);
            }
            return wrapped;
        }
        return value;
    }

    /** A plain delegating proxy (workspace, query manager, query, result, row) that wraps its results. */
    static Object pass(Ctx ctx, Object raw, Class<?> type) {
        return Proxy.newProxyInstance(Wrap.class.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (raw instanceof Workspace && m.getName().equals("getName")) {
                return ctx.workspace;
            }
            if (raw instanceof Workspace && m.getName().equals("getSession")) {
                return ctx.proxy;
            }
            return wrap(ctx, invoke(raw, m, args), m.getReturnType());
        });
    }

    /** Calls the method of that signature on the raw object, through the interface it is declared in. */
    static Object invoke(Object target, Method m, Object[] args) throws Throwable {
        try {
            if (!m.getDeclaringClass().isInstance(target)) {
                m = rawMethod(target.getClass(), m);
            }
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static Method rawMethod(Class<?> cls, Method m) throws NoSuchMethodException {
        for (Class<?> k = cls; k != null; k = k.getSuperclass()) {
            for (Class<?> i : k.getInterfaces()) {
                try {
                    return i.getMethod(m.getName(), m.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    // the next interface
                }
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + m.getName());
    }

    /** The definition a property of that name would have on the node: a named one first, then a residual one. */
    static ExtendedPropertyDefinition definitionFor(Node raw, String name, boolean multiple) throws RepositoryException {
        List<NodeType> types = new ArrayList<>();
        types.add(raw.getPrimaryNodeType());
        types.addAll(Arrays.asList(raw.getMixinNodeTypes()));
        PropertyDefinition residual = null;
        for (NodeType t : types) {
            for (PropertyDefinition d : t.getPropertyDefinitions()) {
                if (d.getName().equals(name)) {
                    return definition(d);
                }
                if (residual == null && d.getName().equals("*") && d.isMultiple() == multiple) {
                    residual = d;
                }
            }
        }
        return residual == null ? null : definition(residual);
    }

    private static final class SessionHandler implements InvocationHandler {
        final Ctx ctx;

        SessionHandler(Ctx ctx) {
            this.ctx = ctx;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            switch (m.getName()) {
                case "getLocale":
                    return ctx.locale;
                case "getFallbackLocale":
                    return ctx.fallback;
                case "getUser":
                    return ctx.user;
                case "isSystem":
                    return ctx.system;
                case "getUserID":
                    return ctx.user == null ? (ctx.system ? " system " : "guest") : ctx.user.getUsername();
                case "getWorkspace":
                    return pass(ctx, ctx.raw.getWorkspace(), Workspace.class);
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "session of " + ctx.user + " on " + ctx.workspace;
                case "getNode":
                case "getNodeByIdentifier":
                case "getItem": {
                    Item item = (Item) Wrap.invoke(ctx.raw, m, args);
                    if (item.isNode() && !readable(ctx, (Node) item)) {
                        throw m.getName().equals("getNodeByIdentifier") ? new ItemNotFoundException(args[0].toString())
                                : new PathNotFoundException(args[0].toString());
                    }
                    return wrap(ctx, item, m.getReturnType());
                }
                case "nodeExists":
                    return ctx.raw.nodeExists((String) args[0]) && readable(ctx, ctx.raw.getNode((String) args[0]));
                default:
                    return wrap(ctx, Wrap.invoke(ctx.raw, m, args), m.getReturnType());
            }
        }
    }

    private static final class NodeHandler implements InvocationHandler {
        final Ctx ctx;
        final Node raw;

        NodeHandler(Ctx ctx, Node raw) {
            this.ctx = ctx;
            this.raw = raw;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            int n = args == null ? 0 : args.length;
            switch (m.getName()) {
                case "getPath":
                    return unchecked(raw::getPath);
                case "getName":
                    return unchecked(raw::getName);
                case "getPrimaryNodeTypeName":
                    return unchecked(() -> raw.getPrimaryNodeType().getName());
                case "getSession":
                    return ctx.proxy;
                case "equals":
                    return args[0] instanceof Node other && Proxy.isProxyClass(other.getClass())
                            && Proxy.getInvocationHandler(other) instanceof NodeHandler h && h.ctx.workspace.equals(ctx.workspace)
                            && h.raw.getPath().equals(raw.getPath());
                case "hashCode":
                    return raw.getPath().hashCode();
                case "toString":
                    return raw.getPath();
                case "getParent": {
                    Node parent = raw.getParent();
                    if (!readable(ctx, parent)) {
                        // A parent this session may not read gives ItemNotFoundException here,
                        // unlike the JCR Item.getParent contract, which keeps
                        // ItemNotFoundException for the root node and throws AccessDeniedException
                        // when access to the parent is lacking.
                        throw new ItemNotFoundException(raw.getPath());
                    }
                    return node(ctx, parent);
                }
                case "getNode": {
                    Node child = raw.getNode((String) args[0]);
                    if (!readable(ctx, child)) {
                        throw new PathNotFoundException(args[0].toString());
                    }
                    return node(ctx, child);
                }
                case "hasNode":
                    return raw.hasNode((String) args[0]) && readable(ctx, raw.getNode((String) args[0]));
                case "getResolveSite":
                    for (Node k = raw; ; k = k.getParent()) {
                        if (k.isNodeType(SITE_TYPE)) {
                            return node(ctx, k);
                        }
                        if (k.getDepth() == 0) {
                            return null;
                        }
                    }
                case "getDisplayableName":
                    return unchecked(() -> find("jcr:title") != null ? find("jcr:title").getString() : raw.getName());
                case "getPropertyAsString":
                    return unchecked(() -> find((String) args[0]) != null ? find((String) args[0]).getString() : null);
                case "getProperty":
                    if (i18n((String) args[0])) {
                        Property p = find((String) args[0]);
                        if (p == null) {
                            throw new PathNotFoundException(args[0].toString());
                        }
                        return property(ctx, p, raw);
                    }
                    return property(ctx, raw.getProperty((String) args[0]));
                case "hasProperty":
                    return i18n((String) args[0]) ? find((String) args[0]) != null : raw.hasProperty((String) args[0]);
                case "getProperties":
                    if (n == 0 && ctx.locale != null) {
                        return properties();
                    }
                    return wrap(ctx, Wrap.invoke(raw, m, args), m.getReturnType());
                case "copy":
                    copy(raw, raw((Node) args[0]), (String) args[1]);
                    return true;
                case "hasPermission":
                    return unchecked(() -> ctx.system || Users.get().hasPermission(ctx.user, raw, (String) args[0]));
                case "getAclInheritanceBreak":
                    return unchecked(() -> raw.hasProperty("j:aclInheritanceBreak") && raw.getProperty("j:aclInheritanceBreak").getBoolean());
                case "setAclInheritanceBreak":
                    if (!raw.isNodeType("jmix:accessControlled")) {
                        raw.addMixin("jmix:accessControlled");
                    }
                    raw.setProperty("j:aclInheritanceBreak", (Boolean) args[0]);
                    return true;
                case "setProperty":
                    return setProperty(proxy, m, args);
                case "getSiteKey":
                    return unchecked(raw::getName);
                case "getServerName":
                case "getDefaultLanguage":
                    return unchecked(() -> raw.hasProperty(siteProperty(m.getName())) ? raw.getProperty(siteProperty(m.getName())).getString() : null);
                case "getServerNameAliases":
                case "getInstalledModules":
                    return unchecked(() -> strings(raw, siteProperty(m.getName())));
                case "getLanguages":
                case "getInstalledModulesWithAllDependencies":
                    return new LinkedHashSet<>(unchecked(() -> strings(raw, siteProperty(m.getName()))));
                case "getHome":
                    return unchecked(() -> raw.hasNode("home") ? node(ctx, raw.getNode("home")) : null);
                default:
                    return wrap(ctx, Wrap.invoke(raw, m, args), m.getReturnType());
            }
        }

        /** Whether the property is kept per language, and this session has a language. */
        private boolean i18n(String name) throws RepositoryException {
            return ctx.locale != null && !name.contains("/") && Content.get().isI18n(raw, name);
        }

        /** The property as this session reads it: in its language, else the fallback one, for i18n properties. */
        private Property find(String name) throws RepositoryException {
            if (!i18n(name)) {
                return raw.hasProperty(name) ? raw.getProperty(name) : null;
            }
            for (Locale l : new Locale[] {ctx.locale, ctx.fallback}) {
                if (l != null && raw.hasNode(TRANSLATION + l) && raw.getNode(TRANSLATION + l).hasProperty(name)) {
                    return raw.getNode(TRANSLATION + l).getProperty(name);
                }
            }
            return null;
        }

        /** The node's own properties and those of its translations in the session's languages. */
        private PropertyIteratorAdapter properties() throws RepositoryException {
            Map<String, Property> props = new LinkedHashMap<>();
            for (PropertyIterator it = raw.getProperties(); it.hasNext(); ) {
                Property p = it.nextProperty();
                props.put(p.getName(), property(ctx, p));
            }
            for (Locale l : new Locale[] {ctx.locale, ctx.fallback}) {
                if (l != null && raw.hasNode(TRANSLATION + l)) {
                    for (PropertyIterator it = raw.getNode(TRANSLATION + l).getProperties(); it.hasNext(); ) {
                        Property p = it.nextProperty();
                        if (!p.getName().startsWith("jcr:") || Content.get().isI18n(raw, p.getName())) {
                            props.putIfAbsent(p.getName(), property(ctx, p, raw));
                        }
                    }
                }
            }
            return new PropertyIteratorAdapter(props.values());
        }

        /** Where a property is written: the translation node of the session's language for i18n properties. */
        private Node holder(String name) throws RepositoryException {
            if (!i18n(name)) {
                return raw;
            }
            if (raw.hasNode(TRANSLATION + ctx.locale)) {
                return raw.getNode(TRANSLATION + ctx.locale);
            }
            Node t = raw.addNode(TRANSLATION + ctx.locale, "jnt:translation");
            t.setProperty("jcr:language", ctx.locale.toString());
            return t;
        }

        private Object setProperty(Object proxy, Method m, Object[] args) throws Throwable {
            String name = (String) args[0];
            Object value = args[1];
            ValueFactory vf = ctx.raw.getValueFactory();
            Node holder = holder(name);
            if (value == null) {
                if (holder.hasProperty(name)) {
                    Property p = holder.getProperty(name);
                    before(proxy, name, p.isMultiple(), i -> i.beforeRemove((JCRNodeWrapper) proxy, name, definitionFor(raw, name, p.isMultiple())));
                    p.remove();
                }
                return null;
            }
            int type = args.length > 2 && args[2] instanceof Integer t ? t : javax.jcr.PropertyType.UNDEFINED;
            if (value instanceof String[] || value instanceof Value[]) {
                Value[] values = value instanceof Value[] v ? v : Arrays.stream((String[]) value)
                        .map(s -> s == null ? null : createValue(vf, s, type)).toArray(Value[]::new);
                ExtendedPropertyDefinition def = definitionFor(raw, name, true);
                for (BaseInterceptor i : interceptors(proxy, def)) {
                    values = i.beforeSetValues((JCRNodeWrapper) proxy, name, def, values);
                }
                return property(ctx, holder.setProperty(name, values));
            }
            Value single = value instanceof Value v ? v : toValue(vf, value, type);
            ExtendedPropertyDefinition def = definitionFor(raw, name, false);
            for (BaseInterceptor i : interceptors(proxy, def)) {
                single = i.beforeSetValue((JCRNodeWrapper) proxy, name, def, single);
            }
            return property(ctx, holder.setProperty(name, single));
        }

        private List<BaseInterceptor> interceptors(Object proxy, ExtendedPropertyDefinition def) throws RepositoryException {
            List<BaseInterceptor> found = new ArrayList<>();
            if (def != null) {
                for (BaseInterceptor i : JCRStoreService.getInstance().getInterceptors()) {
                    if (i.canApplyOnProperty((JCRNodeWrapper) proxy, def)) {
                        found.add(i);
                    }
                }
            }
            return found;
        }

        private interface Hook {
            void run(BaseInterceptor interceptor) throws RepositoryException;
        }

        private void before(Object proxy, String name, boolean multiple, Hook hook) throws RepositoryException {
            for (BaseInterceptor i : interceptors(proxy, definitionFor(raw, name, multiple))) {
                hook.run(i);
            }
        }
    }

    private static final class PropertyHandler implements InvocationHandler {
        final Ctx ctx;
        final Property raw;
        final Node owner;

        PropertyHandler(Ctx ctx, Property raw, Node owner) {
            this.ctx = ctx;
            this.raw = raw;
            this.owner = owner;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            switch (m.getName()) {
                case "getDefinition":
                    return owner.isSame(raw.getParent()) ? definition(raw.getDefinition())
                            : definitionFor(owner, raw.getName(), raw.isMultiple());
                case "getParent":
                    return node(ctx, owner);
                case "getSession":
                    return ctx.proxy;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return raw.getPath();
                case "remove":
                case "setValue": {
                    JCRNodeWrapper parent = node(ctx, owner);
                    if (m.getName().equals("remove") || args[0] == null) {
                        parent.setProperty(raw.getName(), (Value) null);
                        return null;
                    }
                    Method set = Node.class.getMethod("setProperty", String.class, m.getParameterTypes()[0]);
                    set.invoke(parent, raw.getName(), args[0]);
                    return null;
                }
                default:
                    return wrap(ctx, Wrap.invoke(raw, m, args), m.getReturnType());
            }
        }
    }

    /** A deep copy with new identifiers: types, mixins, unprotected properties, children (translations too). */
    private static void copy(Node source, Node destParent, String name) throws RepositoryException {
        Node copy = destParent.addNode(name, source.getPrimaryNodeType().getName());
        for (NodeType mixin : source.getMixinNodeTypes()) {
            copy.addMixin(mixin.getName());
        }
        for (PropertyIterator it = source.getProperties(); it.hasNext(); ) {
            Property p = it.nextProperty();
            if (!p.getDefinition().isProtected()) {
                if (p.isMultiple()) {
                    copy.setProperty(p.getName(), p.getValues());
                } else {
                    copy.setProperty(p.getName(), p.getValue());
                }
            }
        }
        for (NodeIterator it = source.getNodes(); it.hasNext(); ) {
            Node child = it.nextNode();
            copy(child, copy, child.getName());
        }
    }

    private static String siteProperty(String method) {
        return switch (method) {
            case "getServerName" -> "j:serverName";
            case "getDefaultLanguage" -> "j:defaultLanguage";
            case "getServerNameAliases" -> "j:serverNameAliases";
            case "getLanguages" -> "j:languages";
            default -> "j:installedModules";
        };
    }

    private static List<String> strings(Node node, String name) throws RepositoryException {
        List<String> list = new ArrayList<>();
        if (node.hasProperty(name)) {
            for (Value v : node.getProperty(name).getValues()) {
                list.add(v.getString());
            }
        }
        return list;
    }

    private static Value createValue(ValueFactory vf, String s, int type) {
        try {
            return type == javax.jcr.PropertyType.UNDEFINED ? vf.createValue(s) : vf.createValue(s, type);
        } catch (RepositoryException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Value toValue(ValueFactory vf, Object value, int type) throws RepositoryException {
        if (value instanceof String s) {
            return createValue(vf, s, type);
        } else if (value instanceof Boolean b) {
            return vf.createValue(b);
        } else if (value instanceof Long l) {
            return vf.createValue(l);
        } else if (value instanceof Double d) {
            return vf.createValue(d);
        } else if (value instanceof Calendar c) {
            return vf.createValue(c);
        } else if (value instanceof BigDecimal b) {
            return vf.createValue(b);
        } else if (value instanceof Binary b) {
            return vf.createValue(b);
        } else if (value instanceof Node node) {
            return vf.createValue(raw(node));
        } else if (value instanceof java.io.InputStream in) {
            return vf.createValue(vf.createBinary(in));
        }
        throw new javax.jcr.ValueFormatException("unsupported value " + value.getClass());
    }

    private interface Read<T> {
        T get() throws RepositoryException;
    }

    private static <T> T unchecked(Read<T> read) {
        try {
            return read.get();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
