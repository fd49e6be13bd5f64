package org.selveno.community.contentgovernance.compliance.service.internal;

import java.text.Normalizer;
import java.util.Arrays;

/**
 * Text with its case and accents folded, kept as an index around the original.
 *
 * Each folded character remembers the [start, end) span of the original codepoint
 * it comes from, so a match in the folded string can be cut and shown as written.
 */
final class FoldedText {

    private final String original;
    private final String text;
    /** Parallel to {@link #text}: span of the source codepoint each folded character comes from. */
    private final int[] starts;
    private final int[] ends;

    private FoldedText(String original, String text, int[] starts, int[] ends) {
        this.original = original;
        this.text = text;
        this.starts = starts;
        this.ends = ends;
    }

    static FoldedText of(String original) {
        StringBuilder out = new StringBuilder(original.length());
        // Folding can make one codepoint longer, as with ß to ss, so the index arrays start with
        // slack and are doubled below when output outgrows them.
        int[] starts = new int[original.length() + 8];
        int[] ends = new int[original.length() + 8];
        int i = 0;
        while (i < original.length()) {
            int cp = original.codePointAt(i);
            int next = i + Character.charCount(cp);
            String folded;
            // The voiced mark is checked with charAt because both marks sit in the BMP and take
            // one char.
            if (next < original.length() && isKanaVoicedMark(original.charAt(next))
                    && isKana(cp)) {
                // a kana followed by a combining voiced mark is folded as one codepoint when
                // NFC composes them; the source span then includes the mark
                String composed = Normalizer.normalize(
                        original.substring(i, next + 1), Normalizer.Form.NFC);
                folded = composed.codePointCount(0, composed.length()) == 1
                        ? fold(composed.codePointAt(0)) : fold(cp);
                // When NFC leaves two codepoints the mark is not consumed here and is folded on
                // the next turn as its own codepoint.
                if (composed.codePointCount(0, composed.length()) == 1) {
                    next++;
                }
            } else {
                folded = fold(cp);
            }
            // Every character a codepoint folds to maps back to the same source span, so a match
            // starting or ending inside ss still covers the whole ß.
            for (int k = 0; k < folded.length(); k++) {
                int at = out.length();
                if (at >= starts.length) {
                    starts = Arrays.copyOf(starts, starts.length * 2);
                    ends = Arrays.copyOf(ends, ends.length * 2);
                }
                starts[at] = i;
                ends[at] = next;
                out.append(folded.charAt(k));
            }
            i = next;
        }
        return new FoldedText(original, out.toString(), starts, ends);
    }

    /** The folded text alone. */
    static String foldString(String original) {
        return of(original).text();
    }

    String text() {
        return text;
    }

    /** Start, in the original text, of the character at {@code foldedIndex}. */
    int originalStart(int foldedIndex) {
        return starts[foldedIndex];
    }

    /**
     * End, in the original text, of the match ending at {@code foldedEnd} (exclusive),
     * extended over any following combining marks so the excerpt does not end on a
     * bare mark.
     */
    int originalEnd(int foldedEnd) {
        // foldedEnd is exclusive, so the last matched folded character is at foldedEnd minus one;
        // foldedEnd must be at least one.
        int end = ends[foldedEnd - 1];
        // Marks are kept with the match because folding stripped them, and cutting before one
        // would leave it stranded at the start of the after text.
        while (end < original.length() && Character.getType(original.codePointAt(end))
                == Character.NON_SPACING_MARK) {
            end += Character.charCount(original.codePointAt(end));
        }
        return end;
    }

    private static boolean isKanaVoicedMark(char c) {
        return c == '\u3099' || c == '\u309A';
    }

    private static boolean isKana(int cp) {
        Character.UnicodeScript script = Character.UnicodeScript.of(cp);
        return script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA;
    }

    /** Folding for ONE codepoint: apostrophe variants and ligatures are mapped, kana and Han
        are only NFC-normalized, fullwidth ASCII forms are folded as their ASCII counterpart,
        the rest is lowercased and stripped of combining marks. */
    private static String fold(int cp) {
        switch (cp) {
            case 'ß':
            case 'ẞ':
                return "ss";
            case 'æ':
            case 'Æ':
                return "ae";
            case 'œ':
            case 'Œ':
                return "oe";
            // These apostrophe-like codepoints all fold to the ASCII apostrophe, so a term written
            // with one matches text written with another.
            case 0x2019, 0x2018, 0x02bc, 0x2032, 0x0060:
                return "'";
            default:
                break;
        }
        Character.UnicodeScript script = Character.UnicodeScript.of(cp);
        // Kana and Han are only NFC-normalized because NFD stripping would remove the voicing
        // marks, which change the word.
        if (script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || script == Character.UnicodeScript.HAN) {
            return Normalizer.normalize(new String(Character.toChars(cp)), Normalizer.Form.NFC);
        }
        // The fullwidth ASCII block sits at a fixed 0xfee0 offset above ASCII, so 0xff21 folds as
        // 'A', then becomes 'a' through the recursion.
        if (cp >= 0xff01 && cp <= 0xff5e) {
            return fold(cp - 0xfee0);
        }
        // Decomposing first splits accented letters into base and mark, so dropping the marks
        // keeps the base: é becomes e.
        String decomposed = Normalizer.normalize(new String(Character.toChars(cp)), Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(decomposed.length());
        decomposed.codePoints()
                .filter(c -> Character.getType(c) != Character.NON_SPACING_MARK)
                .forEach(c -> sb.appendCodePoint(Character.toLowerCase(c)));
        return sb.toString();
    }
}
