package org.selveno.community.modules.samlloginprovider;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-site hosts sent straight to the SAML login, stored in one {@code .cfg} file per site in the karaf
 * {@code etc} directory.
 *
 * <p>
 * The files are read back through the configuration admin, which notifies the
 * {@link ManagedServiceFactory} part of this store.
 * </p>
 *
 * <p>
 * A file is named {@code org.selveno.community.samlloginprovider.site-<siteKey>.cfg} and holds a
 * {@code siteKey} property matching its name.
 * </p>
 */
@Component(service = {SiteHostsStore.class, ManagedServiceFactory.class}, immediate = true, property = "service.pid=" + FileSiteHostsStore.FACTORY_PID)
public class FileSiteHostsStore implements SiteHostsStore, ManagedServiceFactory {

    // Must equal the service.pid of the component annotation and the file name prefix, or the
    // files are not routed to this factory.
    public static final String FACTORY_PID = "org.selveno.community.samlloginprovider.site";

    /**
     * Property naming the site of the configuration.
     */
    static final String SITE_KEY_PROPERTY = "siteKey";

    /**
     * Property of the hosts of a site, parsed by {@link HostList}.
     */
    static final String HOSTS_PROPERTY = "fqdn";

    /**
     * Property of the label of the SAML login button, URL-encoded.
     * See {@link ButtonLabel}.
     */
    static final String BUTTON_LABEL_PROPERTY = "buttonLabel";

    /**
     * Property giving the path of the file that originated a configuration.
     */
    private static final String FILEINSTALL_FILENAME_PROPERTY = "felix.fileinstall.filename";

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSiteHostsStore.class);

    /**
     * System property giving the karaf {@code etc} directory.
     */
    private static final String KARAF_ETC_PROPERTY = "karaf.etc";
    private final Path etcDir;
    // Maps each configuration pid to its site, so that deleted() and a pid moving to another site
    // clear the right entries.
    private final Map<String, String> siteKeyByPid = new ConcurrentHashMap<>();
    private final Map<String, List<String>> hostsBySite = new ConcurrentHashMap<>();
    private final Map<String, String> buttonLabelBySite = new ConcurrentHashMap<>();

    public FileSiteHostsStore() {
        // Without karaf.etc, the relative "etc" resolves against the working directory.
        this(Paths.get(System.getProperty(KARAF_ETC_PROPERTY, "etc")));
    }

    /**
     * @param etcDir the karaf <i>'etc'</i> directory, explicit for unit tests
     */
    FileSiteHostsStore(Path etcDir) {
        this.etcDir = etcDir;
    }

    @Override
    public List<String> hosts(String siteKey) {
        return siteKey == null ? List.of() : hostsBySite.getOrDefault(siteKey, List.of());
    }

    @Override
    public String buttonLabel(String siteKey) {
        return siteKey == null ? "" : buttonLabelBySite.getOrDefault(siteKey, "");
    }

    /**
     * Writes the hosts of a site, or deletes its file when neither hosts nor label are left.
     *
     * <p>
     * The file is replaced atomically and the new values are applied at once.
     * </p>
     *
     * @param siteKey     the site
     * @param hosts       the hosts
     * @param buttonLabel the new button label, {@code null} leaves the current label unchanged
     * @throws IOException              when the file cannot be written, or belongs to another site
     * @throws IllegalArgumentException when the site key, the host list or the label is invalid
     */
    @Override
    public synchronized void save(String siteKey, List<String> hosts, String buttonLabel) throws IOException {
        requireValidSiteKey(siteKey);
        if (!HostList.isValid(hosts)) {
            throw new IllegalArgumentException("Invalid host list");
        }
        // A null label keeps the label currently in memory, so saving hosts alone does not wipe
        // it; a given label is normalized before it is checked.
        String label = buttonLabel == null ? buttonLabel(siteKey) : ButtonLabel.normalize(buttonLabel);
        if (!ButtonLabel.isValid(label)) {
            throw new IllegalArgumentException("Invalid button label");
        }
        Path target = etcDir.resolve(fileNameOf(siteKey));
        // Checked before deleting or writing, so neither ever touches a file whose siteKey names
        // another site.
        requireOwnedBy(target, siteKey);

        // No file is kept for a site with nothing to store.
        if (hosts.isEmpty() && label.isEmpty()) {
            Files.deleteIfExists(target);
        } else {
            writeAtomically(target, siteKey, HostList.canonical(hosts), label);
        }
        // Applied at once, without waiting for the configuration admin.
        apply(siteKey, hosts, label);
    }

    public String getName() {
        return "saml-login-provider per-site hosts";
    }

    /**
     * Refreshes the configuration of a site, triggered by the configuration admin.
     *
     * @param pid        the configuration pid
     * @param properties the configuration properties read from the file
     * @throws ConfigurationException when the site key, the file name, the host list or the button label
     *                                is invalid
     */
    @Override
    public synchronized void updated(String pid, Dictionary<String, ?> properties) throws ConfigurationException {
        Object siteKeyValue = properties.get(SITE_KEY_PROPERTY);
        String siteKey = siteKeyValue == null ? null : siteKeyValue.toString();
        if (!WebUtils.isValidSiteKey(siteKey)) {
            throw new ConfigurationException(SITE_KEY_PROPERTY, "missing or invalid site key");
        }
        Object fileName = properties.get(FILEINSTALL_FILENAME_PROPERTY);
        // The check is skipped when the configuration carries no file name. Otherwise
        // ".../etc/org.selveno.community.samlloginprovider.site-foo.cfg" may only configure site
        // foo.
        if (fileName != null && !fileName.toString().endsWith("/" + fileNameOf(siteKey))) {
            // A file may only configure the site its name belongs to.
            throw new ConfigurationException(SITE_KEY_PROPERTY,
                    "siteKey " + siteKey + " does not match its file " + fileName + "; ignored");
        }
        Object hostsValue = properties.get(HOSTS_PROPERTY);
        // A missing hosts property gives an empty list, meaning no hosts.
        List<String> hosts = HostList.parse(hostsValue == null ? "" : hostsValue.toString());
        if (!HostList.isValid(hosts)) {
            throw new ConfigurationException(HOSTS_PROPERTY, "invalid host list for site " + siteKey);
        }
        // Everything is validated before any state changes, so an invalid file throws and the
        // previous values stay in force.
        String label = readButtonLabel(siteKey, properties.get(BUTTON_LABEL_PROPERTY));

        String previousSiteKey = siteKeyByPid.put(pid, siteKey);
        if (previousSiteKey != null && !previousSiteKey.equals(siteKey)) {
            // The pid now configures another site: clear what it gave the previous one.
            apply(previousSiteKey, List.of(), "");
        }
        apply(siteKey, hosts, label);
        LOGGER.info("SAML login hosts for site {}: {}; button label: {}", siteKey,
                hosts.isEmpty() ? "(none)" : hosts, label.isEmpty() ? "(default)" : label);
    }

    @Override
    public synchronized void deleted(String pid) {
        // An unknown pid returns null and there is nothing to clear.
        String siteKey = siteKeyByPid.remove(pid);
        if (siteKey != null) {
            apply(siteKey, List.of(), "");
            LOGGER.info("SAML login configuration of site {} removed", siteKey);
        }
    }

    // Empty values are removed rather than stored, so the getters return their empty defaults.
    private void apply(String siteKey, List<String> hosts, String label) {
        if (hosts.isEmpty()) {
            hostsBySite.remove(siteKey);
        } else {
            // Copied, so later changes to the caller's list do not reach the store.
            hostsBySite.put(siteKey, List.copyOf(hosts));
        }
        if (label.isEmpty()) {
            buttonLabelBySite.remove(siteKey);
        } else {
            buttonLabelBySite.put(siteKey, label);
        }
    }

    private static String readButtonLabel(String siteKey, Object stored) throws ConfigurationException {
        if (stored == null) {
            return "";
        }
        // Only text is accepted; any other property type is refused rather than converted.
        if (!(stored instanceof String)) {
            throw new ConfigurationException(BUTTON_LABEL_PROPERTY, "not a text value for site " + siteKey);
        }
        String label;
        try {
            // Decoded before trimming, so encoded spaces at the ends are trimmed too; a malformed
            // percent sequence throws here.
            label = ButtonLabel.normalize(ButtonLabel.decode((String) stored));
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException(BUTTON_LABEL_PROPERTY, "invalid URL encoding for site " + siteKey, e);
        }
        if (!ButtonLabel.isValid(label)) {
            throw new ConfigurationException(BUTTON_LABEL_PROPERTY, "invalid button label for site " + siteKey);
        }
        return label;
    }

    private void writeAtomically(Path target, String siteKey, String canonicalHosts, String label) throws IOException {
        // The label is written URL-encoded, which keeps the file ASCII only.
        String content = "# saml-login-provider: hosts of site " + siteKey
                + " sent straight to SAML login\n"
                + SITE_KEY_PROPERTY + " = " + siteKey + "\n"
                + HOSTS_PROPERTY + " = " + canonicalHosts + "\n"
                + (label.isEmpty() ? "" : "# sign-in button text, URL-encoded (UTF-8)\n"
                        + BUTTON_LABEL_PROPERTY + " = " + ButtonLabel.encode(label) + "\n");
        // Creates etc when it is missing, since the temporary file is created inside it.
        Files.createDirectories(etcDir);
        // The temporary file is unique to each call and starts with a dot; it is then moved
        // atomically over the target.
        Path temp = Files.createTempFile(etcDir,
                "." + FACTORY_PID + "-" + siteKey + "-", ".tmp");
        try {
            Files.write(temp, content.getBytes(StandardCharsets.UTF_8));
            // Where the file system cannot move atomically, this throws instead of falling back to
            // a copy.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file no longer exists and this does nothing;
            // after a failure it removes the leftover.
            Files.deleteIfExists(temp);
        }
    }

    private static String fileNameOf(String siteKey) {
        return FACTORY_PID + "-" + siteKey + ".cfg";
    }

    /**
     * Refuses to overwrite a file that names another site.
     *
     * @param target  the file about to be written
     * @param siteKey the site about to be written
     * @throws IOException when the existing file belongs to another site
     */
    private static void requireOwnedBy(Path target, String siteKey) throws IOException {
        if (!Files.exists(target)) {
            return;
        }
        // A file without a siteKey property is not treated as another site's and may be
        // overwritten.
        Properties existing = new Properties();
        try (Reader reader = Files.newBufferedReader(target, StandardCharsets.UTF_8)) {
            existing.load(reader);
        }
        String owner = existing.getProperty(SITE_KEY_PROPERTY);
        if (owner != null && !owner.equals(siteKey)) {
            throw new IOException("The configuration file of site " + siteKey + " belongs to another site");
        }
    }

    private static void requireValidSiteKey(String siteKey) {
        if (!WebUtils.isValidSiteKey(siteKey)) {
            throw new IllegalArgumentException("Invalid site key");
        }
    }
}
