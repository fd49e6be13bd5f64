package org.selveno.community.modules.samlloginprovider;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Validation and encoding of the label of the SAML login button.
 *
 * <p>
 * A label is stored URL-encoded.
 * </p>
 *
 * <p>
 * At save time a label is refused only when:
 * </p>
 * <ul>
 * <li>it is longer than {@link #MAX_LENGTH} characters;</li>
 * <li>it contains a control character, a line/paragraph separator, or an invisible "format" character
 * (zero-width space, bidirectional override or nesting).</li>
 * </ul>
 */
public final class ButtonLabel {

    /**
     * Maximum length of a button label, in characters.
     */
    public static final int MAX_LENGTH = 80;

    private static final char BYTE_ORDER_MARK = '\uFEFF';

    private ButtonLabel() {
    }

    /**
     * Trims whitespace, space characters and byte order marks from both ends of a label.
     *
     * @param label the label as typed by the administrator, possibly {@code null}
     * @return the trimmed label, never {@code null}
     */
    public static String normalize(String label) {
        // A null label becomes the empty label, which isValid accepts and which stands for the
        // default button text.
        if (label == null) {
            return "";
        }
        int start = 0;
        int end = label.length();
        while (start < end && isTrimmed(label.charAt(start))) {
            start++;
        }
        // The end > start guard makes a label made only of spaces come out empty rather than
        // crossing the indexes.
        while (end > start && isTrimmed(label.charAt(end - 1))) {
            end--;
        }
        return label.substring(start, end);
    }

    /**
     * @param label a normalized label
     * @return {@code true} when the label may be saved; the empty label is valid
     */
    public static boolean isValid(String label) {
        // Length is counted in UTF-16 chars, so a character outside the basic plane counts as two:
        // 40 such characters already reach 80.
        return label != null
                && label.length() <= MAX_LENGTH
                && label.codePoints().noneMatch(ButtonLabel::isForbidden);
    }

    /**
     * Encodes a label for storage.
     *
     * @param label a valid label
     * @return the URL-encoded label, ASCII only
     */
    static String encode(String label) {
        // Form encoding is used, so a space becomes '+': "Sign in" is stored as "Sign+in", and
        // decode turns it back.
        return URLEncoder.encode(label, StandardCharsets.UTF_8);
    }

    /**
     * @param stored a stored label
     * @return the decoded label
     * @throws IllegalArgumentException when {@code stored} is not valid URL-encoded UTF-8
     */
    static String decode(String stored) {
        return URLDecoder.decode(stored, StandardCharsets.UTF_8);
    }

    private static boolean isTrimmed(char c) {
        // Regular and unicode spacing characters, and the byte order mark.
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == BYTE_ORDER_MARK;
    }

    /**
     * A tab or newline at either end is trimmed by normalize, but inside the label it is a CONTROL
     * character and is refused. A byte order mark inside the label is a FORMAT character and is
     * refused too.
     */
    private static boolean isForbidden(int codePoint) {
        int type = Character.getType(codePoint);
        return type == Character.CONTROL
                || type == Character.FORMAT
                || type == Character.LINE_SEPARATOR
                || type == Character.PARAGRAPH_SEPARATOR;
    }
}
