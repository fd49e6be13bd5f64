package org.selveno.community.contentgovernance.compliance.service.internal;

import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/** Plain text of HTML markup. */
final class PlainText {

    private PlainText() {}

    /**
     * Block-level elements of HTML, in lowercase: the plain text is reconstructed with the
     * markup stripped, so without these separators two paragraphs would read as one.
     * {@code br} and {@code hr}, which also separate text without being containers, are
     * part of it by the same token.
     * Any other tag is stripped without a separator.
     */
    private static final Set<String> BLOCK_TAGS = Set.of(
            "p", "div", "br", "hr", "li", "ul", "ol", "dl", "dt", "dd",
            "h1", "h2", "h3", "h4", "h5", "h6",
            "table", "thead", "tbody", "tfoot", "tr", "td", "th", "caption",
            "section", "article", "header", "footer", "nav", "aside", "main",
            "blockquote", "figure", "figcaption", "pre", "address", "details", "summary");

    /**
     * Runs of whitespace, collapsed to one space in the plain text.
     * {@code &nbsp;} decodes to U+00A0, which {@code \s} covers in Unicode mode.
     */
    private static final Pattern SPACES = Pattern.compile("\\s+", Pattern.UNICODE_CHARACTER_CLASS);

    /**
     * Produces the plain text of an HTML markup in a single pass: everything between
     * {@code <} and {@code >} is dropped, comments and the content of {@code <script>} and
     * {@code <style>} included. Block-level elements and dropped comments or raw-text
     * elements contribute a space. Entities are then decoded and whitespace collapsed.
     */
    static String fromHtml(String html) {
        // A lowercase copy keeps tag matching case-insensitive; it is lowercased char by char, so
        // that each index in it is the same index in the markup.
        char[] lowered = html.toCharArray();
        for (int k = 0; k < lowered.length; k++) {
            lowered[k] = Character.toLowerCase(lowered[k]);
        }
        String lower = new String(lowered);
        StringBuilder out = new StringBuilder(html.length());
        int i = 0;
        int n = html.length();
        while (i < n) {
            char c = html.charAt(i);
            if (c != '<') {
                out.append(c);
                i++;
                continue;
            }
            if (html.startsWith("<!--", i)) {
                // A comment without its end marker drops the rest of the text.
                int end = html.indexOf("-->", i + 4);
                if (end < 0) {
                    // Breaking here keeps the text before the comment but none after it.
                    break;
                }
                out.append(' ');
                i = end + 3;
                continue;
            }
            int close = html.indexOf('>', i + 1);
            if (close < 0) {
                // markup cut off by the end of the text: everything from the open marker stays out
                break;
            }
            String name = tagName(lower, i + 1, close);
            // Only an opening tag skips content; a stray closing script tag is just stripped like
            // any other tag.
            if (("script".equals(name) || "style".equals(name)) && lower.charAt(i + 1) != '/') {
                // opening tag of a raw-text element: its content is skipped up to the closing
                // tag of the same name. Without a closing tag, the rest stays out
                int end = lower.indexOf("</" + name, close + 1);
                if (end < 0) {
                    break;
                }
                int endClose = html.indexOf('>', end);
                if (endClose < 0) {
                    break;
                }
                out.append(' ');
                i = endClose + 1;
                continue;
            }
            // The tag name is read from the characters after any leading slash, so closing tags
            // like </p> also add the separator.
            if (BLOCK_TAGS.contains(name)) {
                out.append(' ');
            }
            i = close + 1;
        }
        // Entities are decoded after stripping, so an encoded &lt;b&gt; stays as the text "<b>"
        // instead of being removed as a tag.
        return collapse(StringEscapeUtils.unescapeHtml4(out.toString()));
    }

    /** Name of the tag between {@code from} and, exclusive, {@code to}, closing markers included. */
    private static String tagName(String lower, int from, int to) {
        // A closing slash is skipped; for "<>" both bounds meet and the name is empty.
        int start = from < to && lower.charAt(from) == '/' ? from + 1 : from;
        int end = start;
        // The name stops at the first non letter or digit, so "<br/>" yields "br" and "<h1
        // class=x>" yields "h1".
        while (end < to && Character.isLetterOrDigit(lower.charAt(end))) {
            end++;
        }
        return lower.substring(start, end);
    }

    /** Collapses any whitespace run to a space and trims. */
    static String collapse(String text) {
        return SPACES.matcher(text).replaceAll(" ").trim();
    }
}
