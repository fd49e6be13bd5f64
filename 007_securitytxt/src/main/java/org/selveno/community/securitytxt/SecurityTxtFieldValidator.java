package org.selveno.community.securitytxt;

/**
 * Rules for the values of security.txt fields.
 */
public final class SecurityTxtFieldValidator {

    private SecurityTxtFieldValidator() {
    }

    /**
     * True when the text holds no CR and no LF; a null text holds neither.
     */
    public static boolean isFreeOfCrlf(String value) {
        return value == null || (value.indexOf('\r') < 0 && value.indexOf('\n') < 0);
    }
}
