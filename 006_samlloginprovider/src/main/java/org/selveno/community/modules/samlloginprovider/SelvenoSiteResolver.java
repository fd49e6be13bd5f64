package org.selveno.community.modules.samlloginprovider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.sites.SelvenoSitesService;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host-to-sites wiring of a Selveno platform, read through {@link SelvenoSitesService}.
 *
 * <p>
 * Several sites can claim the same host; such a host stays unresolved.
 * </p>
 *
 * <p>
 * A snapshot of the wiring is kept and rebuilt by a caller once it is out of date.
 * </p>
 */
@Component(service = SiteResolver.class, immediate = true)
public class SelvenoSiteResolver implements SiteResolver {

    /**
     * Maximum age of the snapshot of the wiring, beyond which it is rebuilt.
     */
    static final long ROUTING_CACHE_TTL_MS = 5000;
    /**
     * Compared with each site's installed modules, dependencies included, to tell where this
     * module is enabled.
     */
    static final String MODULE_ID = "saml-login-provider";

    private static final Logger LOGGER = LoggerFactory.getLogger(SelvenoSiteResolver.class);

    private final Supplier<Map<String, SiteInfo>> siteInfos;
    private final LongSupplier clock;

    /**
     * What the module resolves of a site: its lowercase hosts, and all of its installed modules,
     * dependencies included.
     */
    static final class SiteInfo {
        private final Set<String> serverNames;
        private final Set<String> modules;

        SiteInfo(Set<String> serverNames, Set<String> modules) {
            // Set.copyOf throws on a null element, which is why siteInfoOf drops null names.
            this.serverNames = Set.copyOf(serverNames);
            this.modules = Set.copyOf(modules);
        }
    }

    /**
     * The wiring frozen at one moment: hosts mapped to the sites claiming them, and the keys of the
     * sites where the module is installed. Both come from a single read of the sites.
     */
    private static final class Snapshot {
        private final long readAt;
        private final Map<String, Set<String>> sitesByHost;
        private final Set<String> sitesWithModule;
        private final boolean complete;

        private Snapshot(long readAt, Map<String, SiteInfo> sites, boolean complete) {
            this.readAt = readAt;
            this.complete = complete;
            // Built from the same read as sitesWithModule, so the two always agree.
            this.sitesByHost = indexByHost(sites);
            Set<String> withModule = new HashSet<>();
            sites.forEach((siteKey, info) -> {
                if (info.modules.contains(MODULE_ID)) {
                    withModule.add(siteKey);
                }
            });
            this.sitesWithModule = Set.copyOf(withModule);
        }
    }

    /**
     * The last reading of the wiring, replaced whole.
     */
    private final AtomicReference<Snapshot> routingIndex = new AtomicReference<>();
    private final AtomicBoolean refreshing = new AtomicBoolean();
    private final Object firstBuildLock = new Object();

    public SelvenoSiteResolver() {
        this(SelvenoSiteResolver::readSites, System::currentTimeMillis);
    }

    /**
     * @param siteInfos the readable sites, explicit for unit tests
     * @param clock     the time source, in milliseconds, explicit for unit tests
     */
    SelvenoSiteResolver(Supplier<Map<String, SiteInfo>> siteInfos, LongSupplier clock) {
        this.siteInfos = siteInfos;
        this.clock = clock;
    }

    @Override
    public String siteKeyFor(String serverName) {
        if (serverName == null) {
            return null;
        }
        Set<String> claimants = routingIndex().sitesByHost.getOrDefault(lower(serverName), Set.of());
        // Zero or several claimants give null; only a sole claimant resolves.
        return claimants.size() == 1 ? claimants.iterator().next() : null;
    }

    @Override
    public boolean isUnclaimed(String serverName) {
        if (serverName == null) {
            return false;
        }
        Snapshot index = routingIndex();
        // After a failed read the snapshot is empty but incomplete, so no host is called unclaimed
        // and no fallback site is given.
        return index.complete && !index.sitesByHost.containsKey(lower(serverName));
    }

    @Override
    public boolean isModuleEnabled(String siteKey) {
        return siteKey != null && routingIndex().sitesWithModule.contains(siteKey);
    }

    @Override
    public Set<String> sitesClaiming(String serverName) {
        if (serverName == null) {
            return Set.of();
        }
        // Read directly, not from the snapshot.
        Map<String, SiteInfo> sites = tryRead()
                .orElseThrow(() -> new IllegalStateException("Could not read the sites to validate a host"));
        return indexByHost(sites).getOrDefault(lower(serverName), Set.of());
    }

    @Override
    public Set<String> serverNamesOf(String siteKey) {
        if (siteKey == null) {
            return Set.of();
        }
        // A failed read gives an empty set, the same as an unknown site.
        SiteInfo info = safeRead().get(siteKey);
        return info == null ? Set.of() : info.serverNames;
    }

    /**
     * The wiring, rebuilt when older than {@link #ROUTING_CACHE_TTL_MS} milliseconds.
     *
     * <p>
     * Only one caller rebuilds an out-of-date snapshot; the others keep the one they hold. The very
     * first build is serialized, as there is nothing older to serve.
     * </p>
     *
     * @return the current wiring
     */
    private Snapshot routingIndex() {
        long now = clock.getAsLong();
        Snapshot current = routingIndex.get();
        if (current == null) {
            return firstBuild(now);
        }
        // Stale only when strictly older than the TTL: read at 10000, it is reused at 15000 and
        // rebuilt at 15001. Callers losing the compareAndSet return the stale snapshot rather than
        // wait.
        if (now - current.readAt > ROUTING_CACHE_TTL_MS && refreshing.compareAndSet(false, true)) {
            try {
                // A failed read still yields an incomplete snapshot with a new readAt, so a
                // failing repository is retried at most once per TTL.
                Snapshot fresh = snapshotAt(now);
                routingIndex.set(fresh);
                return fresh;
            } finally {
                // Released even when the rebuild throws, otherwise no caller could ever refresh
                // again.
                refreshing.set(false);
            }
        }
        return current;
    }

    private Snapshot firstBuild(long now) {
        synchronized (firstBuildLock) {
            // Checked again under the lock, so concurrent first callers build only once.
            Snapshot current = routingIndex.get();
            if (current == null) {
                current = snapshotAt(now);
                routingIndex.set(current);
            }
            return current;
        }
    }

    private Snapshot snapshotAt(long now) {
        Optional<Map<String, SiteInfo>> read = tryRead();
        // A failed read becomes an empty map marked incomplete.
        return new Snapshot(now, read.orElse(Map.of()), read.isPresent());
    }

    private Map<String, SiteInfo> safeRead() {
        return tryRead().orElse(Map.of());
    }

    /**
     * The readable sites, or nothing when the read failed.
     *
     * <p>
     * A failed read is told apart from an empty one: only a complete reading lets a host be called
     * unclaimed.
     * </p>
     */
    private Optional<Map<String, SiteInfo>> tryRead() {
        try {
            return Optional.of(siteInfos.get());
        } catch (RuntimeException e) {
            LOGGER.warn("Could not read the sites; treating every host as unresolved", e);
            return Optional.empty();
        }
    }

    private static Map<String, Set<String>> indexByHost(Map<String, SiteInfo> sites) {
        Map<String, Set<String>> sitesByHost = new HashMap<>();
        // Lowercased again, as an injected site supplier may pass names that are not lowercase.
        sites.forEach((siteKey, info) -> info.serverNames
                .forEach(name -> sitesByHost.computeIfAbsent(lower(name), host -> new HashSet<>()).add(siteKey)));
        Map<String, Set<String>> immutable = new HashMap<>();
        sitesByHost.forEach((host, siteKeys) -> immutable.put(host, Set.copyOf(siteKeys)));
        return Map.copyOf(immutable);
    }

    /**
     * Reads the sites of the default workspace with a system session.
     *
     * @return the sites read from the repository
     * @throws IllegalStateException when the repository cannot be read
     */
    private static Map<String, SiteInfo> readSites() {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "default", null, session
                    -> toSiteInfos(SelvenoSitesService.getInstance().getSitesNodeList(session)));
        } catch (RepositoryException e) {
            throw new IllegalStateException("Could not list the sites", e);
        }
    }

    private static Map<String, SiteInfo> toSiteInfos(List<JCRSiteNode> sites) {
        Map<String, SiteInfo> infos = new HashMap<>();
        for (JCRSiteNode site : sites) {
            String siteKey = site.getSiteKey();
            // Map.copyOf rejects null keys, so a node without a site key must be skipped.
            if (siteKey == null) {
                LOGGER.debug("Skipping site node {}: it has no site key", site.getPath());
                continue;
            }
            infos.put(siteKey, siteInfoOf(site));
        }
        return Map.copyOf(infos);
    }

    /**
     * Includes the server name of the site and its server name aliases.
     *
     * @param site the site to reduce
     * @return its lowercase server names, and its installed modules, dependencies included
     */
    private static SiteInfo siteInfoOf(JCRSiteNode site) {
        List<String> names = new ArrayList<>();
        // The server name may be null; nulls are filtered out below.
        names.add(site.getServerName());
        List<String> aliases = site.getServerNameAliases();
        if (aliases != null) {
            names.addAll(aliases);
        }
        Set<String> lowerCased = new HashSet<>();
        names.stream()
                .filter(Objects::nonNull)
                .map(SelvenoSiteResolver::lower)
                .forEach(lowerCased::add);
        Set<String> modules = site.getInstalledModulesWithAllDependencies();
        // Null installed modules become an empty set, which Set.copyOf accepts.
        return new SiteInfo(lowerCased, modules == null ? Set.of() : modules);
    }

    private static String lower(String value) {
        // Locale.ROOT keeps host matching independent of the default locale, where for example
        // Turkish rules change how "I" lowercases.
        return value.toLowerCase(Locale.ROOT);
    }
}
