/* Stand-in of the Selveno platform (stubs/): the service registry that the components and BundleUtils share. */
package org.selveno.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

public final class Registry {
    private static volatile Registry current = new Registry();

    /** One registered service: the object, the types it is registered under and its properties. */
    public record Service(Object object, List<String> types, Map<String, Object> properties, long id) {
        int ranking() {
            return properties.get(Constants.SERVICE_RANKING) instanceof Integer i ? i : 0;
        }
    }

    private final List<Service> services = new CopyOnWriteArrayList<>();
    private final List<Consumer<Service>> onRegister = new CopyOnWriteArrayList<>();
    private final List<Consumer<Service>> onUnregister = new CopyOnWriteArrayList<>();
    private long nextId = 1;
    private volatile Set<String> modules = Set.of();

    /** The ids of the modules the host loaded. */
    public Set<String> modules() {
        return modules;
    }

    void modules(Set<String> ids) {
        modules = Set.copyOf(ids);
    }

    public static Registry get() {
        return current;
    }

    static Registry reset() {
        current = new Registry();
        return current;
    }

    /**
     * The object is not checked against the named types, where OSGi registration throws
     * IllegalArgumentException.
     */
    public synchronized Service register(Object object, List<String> types, Map<String, Object> properties) {
        Map<String, Object> props = new HashMap<>(properties);
        long id = nextId++;
        props.put(Constants.SERVICE_ID, id);
        props.put(Constants.OBJECTCLASS, types.toArray(new String[0]));
        Service service = new Service(object, List.copyOf(types), Collections.unmodifiableMap(props), id);
        services.add(service);
        onRegister.forEach(l -> l.accept(service));
        return service;
    }

    public void register(Object object, Class<?> type) {
        register(object, List.of(type.getName()), Map.of());
    }

    /**
     * A second unregister is ignored, where OSGi throws IllegalStateException; listeners hear of
     * it after removal, unlike OSGi's UNREGISTERING event, sent while the service is still
     * registered.
     */
    public void unregister(Service service) {
        if (services.remove(service)) {
            onUnregister.forEach(l -> l.accept(service));
        }
    }

    public void listen(Consumer<Service> registered, Consumer<Service> unregistered) {
        onRegister.add(registered);
        onUnregister.add(unregistered);
    }

    /** The services of that type matching the filter, best ranked first. */
    public List<Service> all(String type, String filter) {
        Filter f = filter(filter);
        List<Service> found = new ArrayList<>();
        for (Service s : services) {
            // Property keys match case-sensitively here, unlike OSGi service filters.
            if (s.types().contains(type) && (f == null || f.matches(s.properties()))) {
                found.add(s);
            }
        }
        found.sort(Comparator.comparingInt(Service::ranking).reversed().thenComparingLong(Service::id));
        return found;
    }

    public <T> List<T> all(Class<T> type) {
        return all(type.getName(), null).stream().map(s -> type.cast(s.object())).toList();
    }

    /** The first service whose class has that simple name, or null. */
    public Object named(String simpleName) {
        return services.stream().map(Service::object).filter(o -> o.getClass().getSimpleName().equals(simpleName)).findFirst().orElse(null);
    }

    public <T> T find(Class<T> type, String filter) {
        List<Service> found = all(type.getName(), filter);
        return found.isEmpty() ? null : type.cast(found.get(0).object());
    }

    static Filter filter(String filter) {
        try {
            return filter == null || filter.isBlank() ? null : FrameworkUtil.createFilter(filter);
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
