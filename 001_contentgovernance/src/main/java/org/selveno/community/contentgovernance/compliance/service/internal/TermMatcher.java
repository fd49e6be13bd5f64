package org.selveno.community.contentgovernance.compliance.service.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.selveno.community.contentgovernance.compliance.model.GlossaryTerm;
import org.selveno.community.contentgovernance.compliance.model.MatchMode;

/**
 * Finds the occurrences of glossary terms in a text, in the original text's offsets.
 * Matching runs on the folded text, one pattern per term, so a term never hides the
 * matches of another.
 *
 * <p>Characters of scripts written without spaces between words (Han, Hiragana, Katakana,
 * Thai, Lao, Khmer and Myanmar) do not count as word characters, so the word boundaries of
 * {@link MatchMode#WORD} and {@link MatchMode#PREFIX} never apply to them.
 */
public final class TermMatcher {

    /** An occurrence of a term in the original text, start-inclusive and end-exclusive. */
    public record Match(GlossaryTerm term, int start, int end) {}

    /** Term, folded form of its term, and pattern of the match mode. */
    private record Compiled(GlossaryTerm term, String folded, Pattern pattern) {}

    /** Runs of whitespace — in the term and the document alike. */
    private static final Pattern WHITESPACE =
            Pattern.compile("\\s+", Pattern.UNICODE_CHARACTER_CLASS);

    /**
     * A word character: a letter or digit, except those of scripts written without spaces
     * between words.
     */
    private static final String WORD_CHAR =
            "[\\p{L}\\p{N}&&[^\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}\\p{IsThai}\\p{IsLao}\\p{IsKhmer}\\p{IsMyanmar}]]";

    private static final String NOT_PRECEDED_BY_A_WORD_CHAR = "(?<!" + WORD_CHAR + ")";

    private static final String NOT_FOLLOWED_BY_A_WORD_CHAR = "(?!" + WORD_CHAR + ")";

    private static final String MORE_WORD_CHARS = WORD_CHAR + "*";

    /** The same predicate, applied to a single code point at a term's edge. */
    private static final Pattern IS_WORD_CHAR = Pattern.compile(WORD_CHAR, Pattern.UNICODE_CHARACTER_CLASS);

    private final List<Compiled> compiled;

    public TermMatcher(Collection<GlossaryTerm> terms) {
        List<Compiled> list = new ArrayList<>();
        for (GlossaryTerm term : terms) {
            if (term.term() == null) {
                continue;
            }
            // the terms are folded like the text, with whitespace runs collapsed to one space
            String folded = WHITESPACE.matcher(FoldedText.foldString(term.term()).trim()).replaceAll(" ");
            if (folded.isEmpty()) {
                continue;
            }
            list.add(new Compiled(term, folded, compile(folded, term.mode())));
        }
        this.compiled = List.copyOf(list);
    }

    public boolean isEmpty() {
        return compiled.isEmpty();
    }

    public int size() {
        return compiled.size();
    }

    /**
     * Returns the occurrences of all terms in the text, in the original text's offsets,
     * sorted by start, then end.
     * Two terms with identical glossary path and identical folded form match at identical
     * offsets: only one occurrence is kept.
     */
    public List<Match> find(String text) {
        if (text == null || text.isEmpty() || compiled.isEmpty()) {
            return List.of();
        }
        FoldedText folded = FoldedText.of(text);
        List<Match> matches = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Compiled c : compiled) {
            Matcher m = c.pattern().matcher(folded.text());
            while (m.find()) {
                if (m.end() == m.start()) {
                    continue;
                }
                int start = folded.originalStart(m.start());
                int end = folded.originalEnd(m.end());
                if (seen.add(c.term().glossaryPath() + "\u0000" + c.folded() + "\u0000" + start + ":" + end)) {
                    matches.add(new Match(c.term(), start, end));
                }
            }
        }
        matches.sort(Comparator.comparingInt(Match::start).thenComparingInt(Match::end));
        return matches;
    }

    /**
     * Each word of the folded term is matched literally, and the words are joined by any run
     * of whitespace, so the document may space or wrap the term differently.
     */
    static Pattern compile(String foldedTerm, MatchMode mode) {
        String body = WHITESPACE.splitAsStream(foldedTerm)
                .map(Pattern::quote)
                .collect(Collectors.joining("\\s+"));
        // a boundary is only required on a side where the term starts — resp. ends — with a
        // word character, so terms with punctuation at an extremity can still match
        boolean wordStart = isWordChar(foldedTerm.codePointAt(0));
        boolean wordEnd = isWordChar(foldedTerm.codePointBefore(foldedTerm.length()));
        String regex = switch (mode) {
            case WORD ->
                    (wordStart ? NOT_PRECEDED_BY_A_WORD_CHAR : "") + body + (wordEnd ? NOT_FOLLOWED_BY_A_WORD_CHAR : "");
            case PREFIX -> (wordStart ? NOT_PRECEDED_BY_A_WORD_CHAR : "") + body
                    + (wordEnd ? MORE_WORD_CHARS : "");
            case ANYWHERE -> body;
        };
        return Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
    }

    private static boolean isWordChar(int codePoint) {
        return IS_WORD_CHAR.matcher(new String(Character.toChars(codePoint))).matches();
    }
}
