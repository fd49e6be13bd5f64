/* Stand-in of the Selveno platform (stubs/): the .cfg folder, ConfigurationAdmin over it, and ManagedServiceFactory feeding. */
package org.selveno.host;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.osgi.framework.Filter;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configurations live as {@code <pid>.cfg} and {@code <factoryPid>-<name>.cfg} files in one folder (the platform's
 * ${karaf.etc}); a factory configuration's pid is {@code <factoryPid>~<name>}.
 */
public final class Configs implements ConfigurationAdmin {
    private static final Logger LOG = LoggerFactory.getLogger(Configs.class);
    static final String FILENAME = "felix.fileinstall.filename";

    private final Path folder;
    private final Map<String, Hashtable<String, Object>> byPid = new TreeMap<>();
    private final Map<String, String> factoryOf = new TreeMap<>();
    private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();

    Configs(Path folder) throws IOException {
        this.folder = folder;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".cfg")).sorted().toList()) {
                read(file);
            }
        }
    }

    private void read(Path file) throws IOException {
        String name = file.getFileName().toString();
        name = name.substring(0, name.length() - ".cfg".length());
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        Hashtable<String, Object> props = new Hashtable<>();
        p.stringPropertyNames().forEach(k -> props.put(k, p.getProperty(k).trim()));
        int dash = name.indexOf('-');
        String pid = dash < 0 ? name : name.substring(0, dash) + "~" + name.substring(dash + 1);
        if (dash >= 0) {
            factoryOf.put(pid, name.substring(0, dash));
            props.put(ConfigurationAdmin.SERVICE_FACTORYPID, name.substring(0, dash));
        }
        props.put("service.pid", pid);
        props.put(FILENAME, file.toUri().toString());
        byPid.put(pid, props);
    }

    public Path folder() {
        return folder;
    }

    void onChange(Consumer<String> listener) {
        listeners.add(listener);
    }

    synchronized Dictionary<String, Object> properties(String pid) {
        Hashtable<String, Object> props = byPid.get(pid);
        return props == null ? null : new Hashtable<>(props);
    }

    synchronized List<String> factoryPids(String factoryPid) {
        return factoryOf.entrySet().stream().filter(e -> e.getValue().equals(factoryPid) && byPid.containsKey(e.getKey()))
                .map(Map.Entry::getKey).toList();
    }

    private Path file(String pid) {
        String factory = factoryOf.get(pid);
        String name = factory == null ? pid : factory + "-" + pid.substring(pid.indexOf('~') + 1);
        return folder.resolve(name + ".cfg");
    }

    private void store(String pid, Dictionary<String, ?> properties) throws IOException {
        Hashtable<String, Object> props = new Hashtable<>();
        Properties file = new Properties();
        for (String key : Collections.list(properties.keys())) {
            Object value = properties.get(key);
            props.put(key, value);
            if (!key.equals("service.pid") && !key.equals(FILENAME) && !key.equals(ConfigurationAdmin.SERVICE_FACTORYPID)) {
                file.setProperty(key, value instanceof Object[] a ? String.join(",", Stream.of(a).map(String::valueOf).toList())
                        : String.valueOf(value));
            }
        }
        Path path = file(pid);
        try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            file.store(w, null);
        }
        props.put("service.pid", pid);
        props.put(FILENAME, path.toUri().toString());
        if (factoryOf.containsKey(pid)) {
            props.put(ConfigurationAdmin.SERVICE_FACTORYPID, factoryOf.get(pid));
        }
        synchronized (this) {
            byPid.put(pid, props);
        }
        changed(pid);
    }

    private void delete(String pid) throws IOException {
        Files.deleteIfExists(file(pid));
        synchronized (this) {
            byPid.remove(pid);
        }
        changed(pid);
    }

    private void changed(String pid) {
        LOG.info("configuration {} changed", pid);
        listeners.forEach(l -> l.accept(pid));
    }

    /** Feeds ManagedServiceFactory services (by service.pid) with their factory configurations, now and on change. */
    void feedFactories(Registry registry) {
        registry.listen(s -> {
            if (s.object() instanceof ManagedServiceFactory msf) {
                String factoryPid = String.valueOf(s.properties().get("service.pid"));
                factoryPids(factoryPid).forEach(pid -> feed(msf, pid));
            }
        }, s -> { });
        onChange(pid -> {
            String factory = factoryOf.get(pid);
            if (factory != null) {
                registry.all(ManagedServiceFactory.class.getName(), "(service.pid=" + factory + ")")
                        .forEach(s -> feed((ManagedServiceFactory) s.object(), pid));
            }
        });
    }

    /**
     * In this stub, updated or deleted is called synchronously on the caller's thread, inside
     * store or delete. The OSGi Configuration Admin service delivers these callbacks
     * asynchronously.
     */
    private void feed(ManagedServiceFactory msf, String pid) {
        try {
            Dictionary<String, Object> props = properties(pid);
            if (props == null) {
                msf.deleted(pid);
            } else {
                msf.updated(pid, props);
            }
        } catch (ConfigurationException e) {
            LOG.warn("configuration {} refused: {} {}", pid, e.getProperty(), e.getReason());
        } catch (RuntimeException e) {
            LOG.warn("configuration {} failed: {}", pid, e.toString());
        }
    }

    /** One configuration object, as ConfigurationAdmin hands it out. */
    private final class Config implements Configuration {
        private final String pid;
        private final String factoryPid;

        Config(String pid, String factoryPid) {
            this.pid = pid;
            this.factoryPid = factoryPid;
        }

        @Override
        public String getPid() {
            return pid;
        }

        @Override
        public Dictionary<String, Object> getProperties() {
            return properties(pid);
        }

        /**
         * The stored properties come back unchanged in this stub. The OSGi service first runs its
         * registered ConfigurationPlugins over them for the given reference.
         */
        @Override
        public Dictionary<String, Object> getProcessedProperties(org.osgi.framework.ServiceReference<?> reference) {
            return getProperties();
        }

        @Override
        public void update(Dictionary<String, ?> properties) throws IOException {
            store(pid, properties);
        }

        @Override
        public void update() throws IOException {
            Dictionary<String, Object> props = getProperties();
            if (props != null) {
                store(pid, props);
            }
        }

        /**
         * This stub always stores the properties and returns true, even when they equal the
         * current ones. The OSGi method updates only when the properties differ, and returns false
         * otherwise.
         */
        @Override
        public boolean updateIfDifferent(Dictionary<String, ?> properties) throws IOException {
            update(properties);
            return true;
        }

        @Override
        public void delete() throws IOException {
            Configs.this.delete(pid);
        }

        @Override
        public String getFactoryPid() {
            return factoryPid;
        }

        /**
         * The location is ignored here, and getBundleLocation always gives null. The OSGi service
         * keeps the bound location and reports it.
         */
        @Override
        public void setBundleLocation(String location) {
        }

        @Override
        public String getBundleLocation() {
            return null;
        }

        /**
         * The count is always 0 in this stub. The OSGi service increments it on each update.
         */
        @Override
        public long getChangeCount() {
            return 0;
        }

        /**
         * Attributes are dropped here and getAttributes is always empty, so a configuration is
         * never read-only. In the OSGi service, the READ_ONLY attribute makes update throw.
         */
        @Override
        public void addAttributes(ConfigurationAttribute... attrs) {
        }

        @Override
        public java.util.Set<ConfigurationAttribute> getAttributes() {
            return java.util.Set.of();
        }

        @Override
        public void removeAttributes(ConfigurationAttribute... attrs) {
        }
    }

    @Override
    public Configuration createFactoryConfiguration(String factoryPid) {
        return getFactoryConfiguration(factoryPid, UUID.randomUUID().toString());
    }

    @Override
    public Configuration createFactoryConfiguration(String factoryPid, String location) {
        return createFactoryConfiguration(factoryPid);
    }

    @Override
    public synchronized Configuration getConfiguration(String pid, String location) {
        return getConfiguration(pid);
    }

    @Override
    public synchronized Configuration getConfiguration(String pid) {
        return new Config(pid, factoryOf.get(pid));
    }

    @Override
    public synchronized Configuration getFactoryConfiguration(String factoryPid, String name, String location) {
        return getFactoryConfiguration(factoryPid, name);
    }

    @Override
    public synchronized Configuration getFactoryConfiguration(String factoryPid, String name) {
        String pid = factoryPid + "~" + name;
        factoryOf.put(pid, factoryPid);
        return new Config(pid, factoryPid);
    }

    @Override
    public synchronized Configuration[] listConfigurations(String filter) {
        Filter f = Registry.filter(filter);
        List<Configuration> found = new ArrayList<>();
        byPid.forEach((pid, props) -> {
            if (f == null || f.matches(props)) {
                found.add(new Config(pid, factoryOf.get(pid)));
            }
        });
        return found.isEmpty() ? null : found.toArray(new Configuration[0]);
    }
}
