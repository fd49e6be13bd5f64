package org.selveno.community.contentgovernance.compliance.model;

/**
 * Where a finding lives relative to the page a scan was started on.
 */
public enum IssueOrigin {

    /** Written in the content of the scanned page itself. */
    PAGE,

    /** Reached through a node reference. */
    REFERENCE,

    /** Found outside the scanned page's own content: an area inherited from an ancestor page
        or other content rendered on the page. */
    SHARED;
}
