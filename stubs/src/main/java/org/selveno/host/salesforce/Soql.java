/* Stand-in of Salesforce (stubs/): a parser of the SOQL subset the connector builds, not of SOQL as a whole. */
package org.selveno.host.salesforce;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code SELECT f[, Rel.f…] FROM Object [WHERE f op value [AND …]] [ORDER BY f [ASC|DESC]] [LIMIT n]}; a value is
 * {@code null}, {@code true}/{@code false}, a quoted string with backslash escapes, a date-time or a number. String
 * comparison ignores case, as Salesforce's does. Anything else is refused (IllegalArgumentException).
 */
final class Soql {
    record Condition(String field, String op, Object value) {
    }

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:\\\\.|[^'\\\\])*'|!=|>=|<=|[=<>,]|[^\\s,=<>!']+)");
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})");
    private static final Set<String> OPERATORS = Set.of("=", "!=", ">=", "<=", ">", "<");

    final List<String> fields = new ArrayList<>();
    final List<Condition> where = new ArrayList<>();
    String object;
    String orderBy;
    boolean descending;
    int limit = Integer.MAX_VALUE;
    private final List<String> tokens = new ArrayList<>();
    private int at;

    static Soql parse(String text) {
        Soql q = new Soql();
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.lookingAt()) {
            q.tokens.add(m.group(1));
            end = m.end();
            m.region(end, text.length());
        }
        if (!text.substring(end).isBlank()) {
            throw new IllegalArgumentException("unexpected text: " + text.substring(end));
        }
        q.expect("SELECT");
        do {
            // The same field may be listed twice here, whereas Salesforce refuses a query that
            // selects a field more than once.
            q.fields.add(q.next());
        } while (q.accept(","));
        q.expect("FROM");
        q.object = q.next();
        if (q.accept("WHERE")) {
            do {
                String field = q.next();
                String op = q.next();
                if (!OPERATORS.contains(op)) {
                    throw new IllegalArgumentException("unexpected token: " + op);
                }
                q.where.add(new Condition(field, op, literal(q.next())));
            } while (q.accept("AND"));
        }
        if (q.accept("ORDER")) {
            q.expect("BY");
            q.orderBy = q.next();
            q.descending = q.accept("DESC");
            if (!q.descending) {
                q.accept("ASC");
            }
        }
        if (q.accept("LIMIT")) {
            q.limit = Integer.parseInt(q.next());
        }
        if (q.at < q.tokens.size()) {
            throw new IllegalArgumentException("unexpected token: " + q.tokens.get(q.at));
        }
        return q;
    }

    /** Whether a record passes the WHERE clause, its field values read through {@code valueOf}. */
    boolean matches(Function<String, Object> valueOf) {
        for (Condition c : where) {
            if (!test(c, valueOf.apply(c.field()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Condition c, Object v) {
        if (c.value() == null || v == null) {
            return c.op().equals("=") ? c.value() == v : c.op().equals("!=") && c.value() != v;
        }
        int cmp;
        if (c.value() instanceof Instant t) {
            cmp = OffsetDateTime.parse(v.toString()).toInstant().compareTo(t);
        } else if (c.value() instanceof BigDecimal n) {
            cmp = new BigDecimal(v.toString()).compareTo(n);
        } else if (c.value() instanceof Boolean b) {
            cmp = Boolean.valueOf(v.toString()).equals(b) ? 0 : 1;
        } else {
            cmp = v.toString().compareToIgnoreCase(c.value().toString());
        }
        return switch (c.op()) {
            case "=" -> cmp == 0;
            case "!=" -> cmp != 0;
            case ">=" -> cmp >= 0;
            case "<=" -> cmp <= 0;
            case ">" -> cmp > 0;
            default -> cmp < 0;
        };
    }

    private static Object literal(String token) {
        if (token.startsWith("'")) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < token.length() - 1; i++) {
                char ch = token.charAt(i);
                // A backslash keeps only the next character as written, so \n gives the letter n,
                // whereas SOQL reads \n, \t and the like as control characters.
                sb.append(ch == '\\' ? token.charAt(++i) : ch);
            }
            return sb.toString();
        }
        if (token.equalsIgnoreCase("null")) {
            return null;
        }
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            return Boolean.valueOf(token);
        }
        if (DATE_TIME.matcher(token).matches()) {
            return OffsetDateTime.parse(token).toInstant();
        }
        if (token.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(token);
        }
        throw new IllegalArgumentException("unsupported value: " + token);
    }

    private String next() {
        if (at >= tokens.size()) {
            throw new IllegalArgumentException("unexpected end of query");
        }
        return tokens.get(at++);
    }

    private boolean accept(String word) {
        if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(word)) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected " + word + (at < tokens.size() ? " at " + tokens.get(at) : ""));
        }
    }
}
