package org.selveno.community.contentgovernance.settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-site switches of the content-governance module, stored on the site itself.
 *
 * <p>The switches are {@link Features tab-level}. This class reads them from the
 * {@code content-governance} sub-node of the site as a set of {@code disabledFeatures} values: a
 * feature is on by default, and off when the set names its section or the feature itself. Such a
 * node has no live variant of its own.
 */
public final class SiteFeatures {

    public static final String MODULE = "content-governance";

    /** The permission name for the settings of the switches. */
    public static final String SETTINGS_PERMISSION = "site-admin";

    /** Records of the module, made private to it (see {@link PrivateStore}). */
    public static final String STORE_NODE = "content-governance";
    static final String DISABLED = "disabledFeatures";

    private static final String EDIT_WORKSPACE = "default";

    private static final Logger logger = LoggerFactory.getLogger(SiteFeatures.class);

    private SiteFeatures() {
    }

    /**
     * Whether a feature is on for the site: the module is installed on it and the switch is on.
     * A read that fails counts as off.
     */
    public static boolean isEnabled(String sitePath, String feature) {
        if (sitePath == null || feature == null) {
            return false;
        }
        try {
            // The system session bypasses the caller's rights; a null or non-true callback result
            // counts as off.
            return Boolean.TRUE.equals(JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null,
                    EDIT_WORKSPACE, null, (JCRCallback<Boolean>) session -> {
                        if (!session.nodeExists(sitePath)) {
                            return false;
                        }
                        JCRNodeWrapper node = session.getNode(sitePath);
                        // A path to a node that is not a site, or a site without the module, is
                        // off whatever the switches say.
                        return node instanceof JCRSiteNode && moduleEnabled((JCRSiteNode) node)
                                && isOn(read(node), feature);
                    }));
        } catch (RepositoryException exception) {
            logger.warn("could not read the content governance settings of {}", sitePath, exception);
            return false;
        }
    }

    /** Whether the module is installed on the site. */
    public static boolean moduleEnabled(JCRSiteNode site) {
        return site != null && site.getInstalledModulesWithAllDependencies().contains(MODULE);
    }

    /**
     * Whether a feature is on, given the switches of its site. A feature is off as soon as its id
     * or its section is named.
     */
    public static boolean isOn(Set<String> disabled, String feature) {
        // Naming the section turns off every tab in it, so "audit" disables "audit.seo" even when
        // "audit.seo" is not listed.
        return !disabled.contains(feature) && !disabled.contains(Features.sectionOf(feature));
    }

    /** The switches stored on the site: empty when the node or the list does not exist yet. */
    public static Set<String> read(JCRNodeWrapper site) throws RepositoryException {
        if (!site.hasNode(STORE_NODE)) {
            return Collections.emptySet();
        }
        JCRNodeWrapper store = site.getNode(STORE_NODE);
        if (!store.hasProperty(DISABLED)) {
            return Collections.emptySet();
        }
        // A LinkedHashSet keeps the stored order and drops repeated values.
        Set<String> out = new LinkedHashSet<>();
        for (Value value : store.getProperty(DISABLED).getValues()) {
            out.add(value.getString());
        }
        return out;
    }

    /** The switches of a site, read by path: empty when the module never wrote any. */
    public static Set<String> disabled(String sitePath) throws RepositoryException {
        Set<String> out = JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null,
                EDIT_WORKSPACE, null, session -> session.nodeExists(sitePath)
                        ? read(session.getNode(sitePath)) : Collections.emptySet());
        // The callback result is guarded against null, so callers always get a set.
        return out == null ? Collections.emptySet() : out;
    }

    /** Writes the known, de-duplicated ids as the disabled switches, creating the store node when missing. */
    public static List<String> save(String sitePath, Collection<String> disabled)
            throws RepositoryException {
        // Ids are kept in first-seen order; unknown ids and repeats are dropped silently, and the
        // returned list is what was actually stored.
        List<String> ids = new ArrayList<>();
        for (String id : disabled) {
            if (Features.isKnown(id) && !ids.contains(id)) {
                ids.add(id);
            }
        }
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, EDIT_WORKSPACE, null,
                (JCRCallback<Void>) session -> {
                    // getNode throws when the site path does not exist, so saving never creates a
                    // site.
                    JCRNodeWrapper store = storeNode(session.getNode(sitePath));
                    // An empty list stores an empty multi-value property, which reads back as
                    // every feature on.
                    store.setProperty(DISABLED, ids.toArray(new String[0]));
                    session.save();
                    return null;
                });
        return ids;
    }

    /** The site store node, created when missing and made private to the module. */
    public static JCRNodeWrapper storeNode(JCRNodeWrapper site) throws RepositoryException {
        JCRNodeWrapper store;
        if (site.hasNode(STORE_NODE)) {
            store = site.getNode(STORE_NODE);
        } else {
            store = site.addNode(STORE_NODE, "nt:unstructured");
            // The mixin keeps the store node out of publication, so it has no live variant.
            store.addMixin("jmix:nolive");
        }
        // Protection runs on existing nodes too, so a store created before the ACL break became
        // private here.
        PrivateStore.protect(store);
        return store;
    }

}
