package org.selveno.community.contentgovernance.compliance.model;

/** Whether a {@link LocationReport} is a page of the site or a site-level content
    under {@code /contents}. */
public enum LocationKind {
    /**
     * Pages come first in a whole-site report, ahead of site-level content.
     */
    PAGE,
    CONTENT;
}
