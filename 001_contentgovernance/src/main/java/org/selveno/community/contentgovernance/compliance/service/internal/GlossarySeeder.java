package org.selveno.community.contentgovernance.compliance.service.internal;

import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.query.Query;

import org.selveno.community.contentgovernance.settings.SiteFeatures;
import org.selveno.community.contentgovernance.util.Locales;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Seeds a small, example compliance glossary into a site that has the module enabled and no
 * glossary yet: one example glossary, holding one example term, in the site's default language.
 * Once the site is marked as seeded, or when it already carries a glossary, nothing is created.
 *
 * <p>The marker is a boolean property on the site's feature store node.
 */
@Component(service = DefaultEventListener.class, immediate = true)
public class GlossarySeeder extends DefaultEventListener {

    /** The seeded folder's name, under the site's {@code contents} tree. */
    static final String FOLDER = "compliance-glossaries";

    /**
     * The site marker: set once the example has been created, or once the site is found to
     * carry a glossary already.
     */
    static final String SEEDED = "glossarySeeded";

    /** Set on the {@code j:installedModules} property of the site that received the module. */
    private static final String INSTALLED_MODULES = "j:installedModules";

    /** The workspace the listener watches and the seed is written to. */
    private static final String EDIT_WORKSPACE = "default";

    private static final String TITLE = "jcr:title";

    private static final String CONTENTS = "/contents";

    /** The mixin that decides which types editors may add under the folder. */
    private static final String CONTRIBUTE_MODE = "jmix:contributeMode";

    /** The module's message bundle holding the seed texts. */
    private static final String BUNDLE = "resources.content-governance";

    private static final Logger logger = LoggerFactory.getLogger(GlossarySeeder.class);

    public GlossarySeeder() {
        setWorkspace(EDIT_WORKSPACE);
    }

    /**
     * Both the first setting and later changes of the site's installed modules are signals.
     */
    @Override
    public int getEventTypes() {
        return Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED;
    }

    @Override
    public String getPath() {
        return "/sites";
    }

    @Override
    public String[] getNodeTypes() {
        return new String[] {"jnt:virtualsite"};
    }

    @Override
    public void onEvent(EventIterator events) {
        // A linked set seeds each site at most once per batch, in the order its first event
        // arrived.
        Set<String> sites = new LinkedHashSet<>();
        while (events.hasNext()) {
            Event event = events.nextEvent();
            try {
                // events coming from another cluster node are left to that node
                String site = isExternal(event) ? null : sitePathOf(event.getPath());
                if (site != null) {
                    sites.add(site);
                }
            } catch (RepositoryException e) {
                // An event whose path cannot be read is dropped; the remaining events in the batch
                // are still processed.
                logger.debug("unreadable event", e);
            }
        }
        sites.forEach(GlossarySeeder::seed);
    }

    /**
     * Maps the signal to a site: the property path {@code <site>/j:installedModules}.
     * Any other path yields {@code null}.
     */
    static String sitePathOf(String propertyPath) {
        String suffix = "/" + INSTALLED_MODULES;
        if (propertyPath == null || !propertyPath.endsWith(suffix)) {
            return null;
        }
        String site = propertyPath.substring(0, propertyPath.length() - suffix.length());
        // only a property directly on a site node counts
        return site.matches("/sites/[^/]+") ? site : null;
    }

    /**
     * Checks the site and, when it needs one, creates the example glossary in its default
     * language, both with a system session.
     */
    static void seed(String sitePath) {
        try {
            // The check runs in its own system session and saves the marker itself, so a site that
            // already has a glossary is marked even when nothing is created.
            String language = JCRTemplate.getInstance()
                    .doExecuteWithSystemSessionAsUser(null, EDIT_WORKSPACE, null,
                            session -> toSeed(session, sitePath));
            if (language == null) {
                return;
            }
            // The second session is opened with the site's default language as locale, so the
            // seeded properties are written in that language.
            JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(
                    null, EDIT_WORKSPACE, Locales.of(language), session -> {
                        create(session, sitePath, language);
                        return null;
                    });
            logger.info("Created the example compliance glossary of {} ({})", sitePath, language);
        } catch (RepositoryException e) {
            logger.warn("Could not create the example compliance glossary of {}", sitePath, e);
        }
    }

    /**
     * The site's default language when it needs its example seeded: module enabled, not yet
     * marked seeded, and without any glossary under its {@code contents} tree. A site that
     * already carries a glossary is marked right here, so later signals skip the query.
     */
    private static String toSeed(JCRSessionWrapper session, String sitePath)
            throws RepositoryException {
        // Without a contents node the seed has nowhere to go, so the site is left unmarked and a
        // later signal checks it again.
        if (!session.nodeExists(sitePath + CONTENTS)
                || !(session.getNode(sitePath) instanceof JCRSiteNode site)
                || !SiteFeatures.moduleEnabled(site)) {
            return null;
        }
        // checked before the glossary query
        JCRNodeWrapper store = site.hasNode(SiteFeatures.STORE_NODE) ? site.getNode(SiteFeatures.STORE_NODE) : null;
        // Only the presence of the marker is tested, not its value.
        if (store != null && store.hasProperty(SEEDED)) {
            return null;
        }
        if (hasGlossary(session, sitePath)) {
            // the site carries a glossary already: it never gets the example
            SiteFeatures.storeNode(site).setProperty(SEEDED, true);
            session.save();
            return null;
        }
        return site.getDefaultLanguage();
    }

    private static boolean hasGlossary(JCRSessionWrapper session, String sitePath)
            throws RepositoryException {
        String root = (sitePath + CONTENTS).replace("'", "''");
        Query query = session.getWorkspace().getQueryManager().createQuery(
                "SELECT * FROM [" + GlossaryReader.GLOSSARY_TYPE + "] AS g WHERE ISDESCENDANTNODE(g, '"
                        + root + "')", Query.JCR_SQL2);
        // Only existence matters, so one row is enough.
        query.setLimit(1);
        return query.execute().getNodes().hasNext();
    }

    /**
     * The texts of the seed, in {@code language}, without falling back to other locales.
     */
    static ResourceBundle seedText(String language) {
        // With no fallback, a language with no bundle of its own throws MissingResourceException,
        // which seed does not catch.
        return ResourceBundle.getBundle(BUNDLE, Locales.of(language),
                GlossarySeeder.class.getClassLoader(), ResourceBundle.Control.getNoFallbackControl(
                        ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    /**
     * Writes the example structure: a content folder carrying the contribute-mode mixin so
     * editors can add their own glossaries under it, the example glossary below it, and one
     * example term below that; then marks the site as seeded.
     */
    private static void create(JCRSessionWrapper session, String sitePath, String language)
            throws RepositoryException {
        ResourceBundle text = seedText(language);
        JCRNodeWrapper contents = session.getNode(sitePath + CONTENTS);

        // the folder is reused when it exists already
        JCRNodeWrapper folder = contents.hasNode(FOLDER)
                ? contents.getNode(FOLDER)
                : contents.addNode(FOLDER, "jnt:contentFolder");
        if (!folder.hasProperty(TITLE)) {
            folder.setProperty(TITLE, text.getString("seed.folder"));
        }
        // The contribute types are only set together with the mixin, so a folder that already has
        // the mixin keeps the types editors gave it.
        if (!folder.isNodeType(CONTRIBUTE_MODE)) {
            folder.addMixin(CONTRIBUTE_MODE);
            folder.setProperty("j:contributeTypes", new String[] {GlossaryReader.GLOSSARY_TYPE});
        }

        // a free name with a language part, so existing content is never overwritten
        JCRNodeWrapper glossary = folder.addNode(
                JCRContentUtils.findAvailableNodeName(folder, "glossary-" + language),
                GlossaryReader.GLOSSARY_TYPE);
        glossary.setProperty(TITLE, text.getString("seed.glossary"));
        glossary.setProperty("language", language);
        glossary.setProperty("description", text.getString("seed.glossary.description"));

        JCRNodeWrapper term = glossary.addNode("example-term", GlossaryReader.TERM_TYPE);
        term.setProperty("term", text.getString("seed.term"));
        term.setProperty("reason", text.getString("seed.term.reason"));
        term.setProperty("alternative", text.getString("seed.term.alternative"));

        // the marker makes later signals for this site a no-op
        SiteFeatures.storeNode(session.getNode(sitePath)).setProperty(SEEDED, true);
        // One save writes the folder, the glossary, the term and the marker together.
        session.save();
    }
}
