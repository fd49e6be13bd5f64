package org.selveno.community.contentgovernance.geo.util;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;

/**
 * Where the llms.txt file of a site lives: a single string property on the {@code jmix:llms} mixin
 * of the site itself.
 */
public final class LlmsFile {

    public static final String MIXIN = "jmix:llms";
    public static final String PROPERTY = "j:llms";

    /** Placeholder title of an unedited file. */
    public static final String PLACEHOLDER = "# Title";

    /**
     * Holds constants and a lookup only, so it is never instantiated.
     */
    private LlmsFile() {
    }

    /**
     * The llms.txt of a site, or null when the site lacks the mixin or the property.
     */
    public static String of(JCRNodeWrapper site) throws RepositoryException {
        // Both checks run before the read, so a site without the mixin, or with the mixin but no
        // value yet, answers null rather than throwing.
        return site.isNodeType(MIXIN) && site.hasProperty(PROPERTY) ? site.getProperty(PROPERTY).getString() : null;
    }
}
