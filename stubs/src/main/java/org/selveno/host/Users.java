/* Stand-in of the Selveno platform (stubs/): users, groups and the rights that role grants give. */
package org.selveno.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.selveno.services.usermanager.SelvenoUser;

/**
 * Users are {@code /users/<name>} nodes (j:password, j:email, other properties), groups {@code /groups/<name>} with
 * {@code j:members}. A grant {@code u:<user>:<role>} or {@code g:<group>:<role>} in a node's {@code j:grants} gives the
 * role's permissions there and below, down to a node whose ACL inheritance is broken. Roles come from roles.properties.
 * Members of the administrators group hold every permission.
 */
public final class Users {
    public static final String ADMINISTRATORS = "administrators";
    public static final String EVERYONE = "everyone";
    public static final String USERS = "users";

    /** A user of the seed, as the modules see it. */
    public record User(String name, Map<String, String> properties, boolean isRoot) implements SelvenoUser {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public String getLocalPath() {
            return "/users/" + name;
        }

        @Override
        public String getUserKey() {
            return getLocalPath();
        }

        @Override
        public String getProperty(String key) {
            return properties.get(key);
        }
    }

    private static final Users INSTANCE = new Users();
    private final Map<String, Set<String>> roles = new HashMap<>();

    private Users() {
        try (InputStream in = Users.class.getResourceAsStream("roles.properties")) {
            Properties p = new Properties();
            p.load(in);
            p.stringPropertyNames().forEach(r -> roles.put(r, Set.of(p.getProperty(r).trim().split("\\s*,\\s*"))));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Users get() {
        return INSTANCE;
    }

    /** The user of that name, null when unknown. */
    public SelvenoUser user(String name) {
        if (name == null || name.isEmpty() || name.contains("/")) {
            return null;
        }
        return Content.get().withSystemReader(s -> {
            if (!s.nodeExists("/users/" + name)) {
                return null;
            }
            Node n = s.getNode("/users/" + name);
            Map<String, String> props = new HashMap<>();
            for (javax.jcr.PropertyIterator it = n.getProperties(); it.hasNext(); ) {
                Property p = it.nextProperty();
                if (!p.isMultiple() && !p.getName().equals("j:password")) {
                    props.put(p.getName(), p.getString());
                }
            }
            return new User(name, Map.copyOf(props), n.hasProperty("j:root") && n.getProperty("j:root").getBoolean());
        });
    }

    public boolean checkPassword(String name, String password) {
        if (name == null || password == null || name.contains("/") || name.isEmpty()) {
            return false;
        }
        return Boolean.TRUE.equals(Content.get().withSystemReader(s -> s.nodeExists("/users/" + name)
                && s.getNode("/users/" + name).hasProperty("j:password")
                && s.getNode("/users/" + name).getProperty("j:password").getString().equals(password)));
    }

    /** The groups the user belongs to, directly or through other groups, with the implicit ones. */
    public Set<String> groupsOf(String name) {
        Set<String> groups = new LinkedHashSet<>();
        groups.add(EVERYONE);
        if (!"guest".equals(name)) {
            groups.add(USERS);
        }
        Content.get().withSystemReader(s -> {
            if (!s.nodeExists("/groups")) {
                return null;
            }
            boolean grown = true;
            while (grown) {
                grown = false;
                for (javax.jcr.NodeIterator it = s.getNode("/groups").getNodes(); it.hasNext(); ) {
                    Node g = it.nextNode();
                    if (!groups.contains(g.getName()) && g.hasProperty("j:members")) {
                        for (Value v : g.getProperty("j:members").getValues()) {
                            if (v.getString().equals(name) || groups.contains(v.getString())) {
                                groups.add(g.getName());
                                grown = true;
                                break;
                            }
                        }
                    }
                }
            }
            return null;
        });
        return groups;
    }

    public boolean isAdmin(SelvenoUser user) {
        return user != null && isAdmin(user, groupsOf(user.getUsername()));
    }

    private static boolean isAdmin(SelvenoUser user, Set<String> groups) {
        return user != null && (user.isRoot() || groups.contains(ADMINISTRATORS));
    }

    /** Whether the user holds the permission on the node (read through a session that sees the whole tree). */
    public boolean hasPermission(SelvenoUser user, Node node, String permission) throws RepositoryException {
        String name = user == null ? "guest" : user.getUsername();
        Set<String> groups = groupsOf(name);
        if (isAdmin(user, groups)) {
            return true;
        }
        Set<String> principals = new HashSet<>();
        principals.add("u:" + name);
        groups.forEach(g -> principals.add("g:" + g));
        Session session = node.getSession();
        String path = node.getPath();
        while (true) {
            Node n = session.getNode(path);
            if (n.hasProperty("j:grants")) {
                for (Value v : n.getProperty("j:grants").getValues()) {
                    String grant = v.getString();
                    int colon = grant.lastIndexOf(':');
                    if (colon > 0 && principals.contains(grant.substring(0, colon))
                            && roles.getOrDefault(grant.substring(colon + 1), Set.of()).contains(permission)) {
                        return true;
                    }
                }
            }
            if (path.equals("/") || (n.hasProperty("j:aclInheritanceBreak") && n.getProperty("j:aclInheritanceBreak").getBoolean())) {
                return false;
            }
            path = n.getParent().getPath();
        }
    }
}
