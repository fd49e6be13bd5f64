package org.selveno.community.contentgovernance.geo.botrank;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One BotRank organisation, identified by the file that configures it.
 *
 * <p>The id is the part of the file name after {@code -}, and it is what a site
 * property names.
 */
@Component(
        service = BotRankConnection.class,
        configurationPid = BotRankConnection.PID,
        configurationPolicy = ConfigurationPolicy.REQUIRE,
        property = {
                "service.description=GEO readiness - one BotRank organisation",
                "service.vendor=Selveno Solutions Group SA"
        }
)
public class BotRankConnection {

    public static final String PID = "org.selveno.se.modules.georeadiness.botrank";
    public static final String DEFAULT_BASE_URL = "https://api.botrank.ai/public/v1";

    private static final Logger logger = LoggerFactory.getLogger(BotRankConnection.class);
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");
    private static final Pattern SITE_KEY = Pattern.compile("[A-Za-z0-9_-]+");

    // Readers always see one whole Settings, never a mix of old and new fields, because apply
    // replaces the reference in a single step.
    private final AtomicReference<Settings> settings = new AtomicReference<>(Settings.EMPTY);

    @Activate
    @Modified
    protected void apply(Map<String, Object> config) {
        Settings s = Settings.from(config);
        settings.set(s);
        if (s.problem != null) {
            logger.warn("BotRank connection {} is not usable: {}", s.id, s.problem);
        } else {
            logger.info("BotRank connection {} ready ({})", s.id, s.baseUrl);
            // A plain http base URL is allowed and only logged, since Settings.from accepts it.
            if (s.baseUrl.startsWith("http://")) {
                logger.warn("BotRank connection {} sends its API key over plain http; use https outside a test stack", s.id);
            }
        }
    }

    /** The name a site property refers to: {@code default} when the file has no id part. */
    public String id() {
        return settings.get().id;
    }

    public String label() {
        return settings.get().label;
    }

    /** Why this connection cannot be used, or {@code null} when it can. */
    public String problem() {
        return settings.get().problem;
    }

    /** Whether a site may draw from this connection (an empty sites list = no restriction). */
    public boolean allows(String siteKey) {
        Set<String> sites = settings.get().sites;
        return sites.isEmpty() || sites.contains(siteKey);
    }

    /**
     * A client for this organisation, ready to be called. Never null: a connection
     * that cannot be used throws here.
     */
    public BotRankClient client() throws BotRankException {
        Settings s = settings.get();
        if (s.problem != null) {
            // Status 0 marks a refusal made before any HTTP call.
            throw new BotRankException("connection-not-usable", 0, s.problem);
        }
        return new BotRankClient(s.baseUrl, s.apiKey);
    }

    @Override
    public String toString() {
        // the key itself is never printed
        Settings s = settings.get();
        // The key is printed only as present or missing.
        return "BotRankConnection[" + s.id + ", " + s.baseUrl + ", key " + (s.apiKey.isEmpty() ? "missing" : "set") + "]";
    }

    /** One immutable reading of the file, swapped whole by {@link #apply}. */
    static final class Settings {
        static final Settings EMPTY = new Settings("unconfigured", "unconfigured", "", DEFAULT_BASE_URL,
                Collections.emptySet(), "no configuration");

        final String id;
        final String label;
        final String apiKey;
        final String baseUrl;
        final Set<String> sites;
        final String problem;

        private Settings(String id, String label, String apiKey, String baseUrl, Set<String> sites, String problem) {
            this.id = id;
            this.label = label;
            this.apiKey = apiKey;
            this.baseUrl = baseUrl;
            this.sites = sites;
            this.problem = problem;
        }

        static Settings from(Map<String, Object> c) {
            String id = idOf(c);
            String apiKey = str(c, "apiKey");
            String baseUrl = str(c, "baseUrl");
            if (baseUrl.isEmpty()) {
                baseUrl = DEFAULT_BASE_URL;
            }
            String label = str(c, "label");
            Set<String> sites = new LinkedHashSet<>();
            boolean badSite = false;
            String rawSites = str(c, "sites");
            if (!rawSites.isEmpty()) {
                // Entries are trimmed and de-duplicated in file order; an empty entry such as in
                // "a,,b" fails SITE_KEY and counts as a bad site.
                for (String s : rawSites.split(",")) {
                    String k = s.trim();
                    if (SITE_KEY.matcher(k).matches()) {
                        sites.add(k);
                    } else {
                        // a bad entry makes the whole connection unusable rather than being dropped
                        badSite = true;
                    }
                }
            }

            String problem = null;
            // Checks run in a fixed order, so only the first problem found is reported.
            if (badSite) {
                problem = "the sites list has an entry that is not a site key (sites)";
            } else if (apiKey.isEmpty()) {
                problem = "the API key is missing (apiKey)";
            } else if (!baseUrl.startsWith("https://") && !baseUrl.startsWith("http://")) {
                problem = "the base URL is not an http or https URL (baseUrl)";
            }
            // The label falls back to the id, so sorting by label never meets an empty string.
            return new Settings(id, label.isEmpty() ? id : label, apiKey, baseUrl,
                    Collections.unmodifiableSet(sites), problem);
        }

        /** The id is the file name's part after {@code -}. */
        private static String idOf(Map<String, Object> c) {
            String file = str(c, "felix.fileinstall.filename");
            int slash = file.lastIndexOf('/');
            String name = slash >= 0 ? file.substring(slash + 1) : file;
            String prefix = PID + "-";
            if (name.startsWith(prefix) && name.endsWith(".cfg")) {
                // The id is lowercased before it is checked; for example "...botrank-Acme.cfg"
                // gives "acme". A missing, mismatched or invalid name falls back to "default", so
                // several such files share the id "default".
                String id = name.substring(prefix.length(), name.length() - 4).toLowerCase(Locale.ROOT);
                if (ID.matcher(id).matches()) {
                    return id;
                }
            }
            return "default";
        }

        private static String str(Map<String, Object> c, String key) {
            // A null map or a missing key reads as an empty string, so nothing downstream has to
            // handle null.
            Object v = c == null ? null : c.get(key);
            return v == null ? "" : v.toString().trim();
        }
    }
}
