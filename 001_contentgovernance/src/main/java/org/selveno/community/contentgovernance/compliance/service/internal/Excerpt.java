package org.selveno.community.contentgovernance.compliance.service.internal;

/**
 * A match surrounded by a little context, so an editor recognizes the
 * sentence without opening it. Cut on word boundaries, not in the middle
 * of a word.
 *
 * @param before text preceding the match
 * @param match  the match itself, taken from the text as-is (casing preserved)
 * @param after  text following the match
 */
record Excerpt(String before, String match, String after) {

    /** Characters kept on each side. */
    private static final int RADIUS = 60;

    private static final String ELLIPSIS = "…";

    /**
     * @param text  extracted text the match comes from
     * @param start match start, offset into {@code text}
     * @param end   match end (exclusive)
     */
    static Excerpt around(String text, int start, int end) {
        int from = Math.max(0, start - RADIUS);
        // The cut moves forward to the first space so the excerpt starts on a whole word; a space
        // at or past start keeps the raw cut. With start 100, from is 40; a space at 45 moves it
        // to 46.
        if (from > 0) {
            int space = text.indexOf(' ', from);
            from = space >= 0 && space < start ? space + 1 : from;
        }
        int to = Math.min(text.length(), end + RADIUS);
        if (to < text.length()) {
            int space = text.lastIndexOf(' ', to);
            // The cut moves back to the last space after the match so the excerpt ends on a whole
            // word; otherwise the raw cut is kept.
            to = space > end ? space : to;
        }
        // An ellipsis is added only on the side where text was dropped.
        String before = (from > 0 ? ELLIPSIS : "") + text.substring(from, start);
        String after = text.substring(end, to) + (to < text.length() ? ELLIPSIS : "");
        return new Excerpt(before, text.substring(start, end), after);
    }
}
