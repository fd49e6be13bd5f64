package org.selveno.community.contentgovernance.compliance.model;

/** Overall result of a scan. */
public enum ScanStatus {

    /** No forbidden term found. */
    SAFE,

    /** At least one forbidden term found. */
    ISSUES,

    /** No glossary term in effect — not "everything is fine". */
    NO_GLOSSARY;
}
