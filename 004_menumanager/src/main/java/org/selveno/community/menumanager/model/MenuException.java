/*
 * An exception that pairs a message with a string code, so callers can branch on code() rather
 * than parsing message text; the constants below list the codes in use.
 */
package org.selveno.community.menumanager.model;

/**
 * A validation or policy failure with a stable {@link #code()}.
 */
public class MenuException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Stable failure codes. */
    public static final String UNREADABLE = "unreadable";
    public static final String TOO_DEEP = "tooDeep";
    public static final String TOO_MANY = "tooMany";
    public static final String UNKNOWN_VALUE = "unknownValue";
    public static final String TOO_LONG = "tooLong";
    public static final String NO_TARGET = "noTarget";
    public static final String BAD_TARGET = "badTarget";
    public static final String BAD_URL = "badUrl";
    public static final String SECTION_LABEL = "sectionLabel";
    public static final String CONFLICT = "conflict";

    private final String code;

    /**
     * The code is stored as passed, with no check against the constants, so code() may return null
     * or any other string.
     */
    public MenuException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
