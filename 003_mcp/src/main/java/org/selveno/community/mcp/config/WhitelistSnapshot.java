package org.selveno.community.mcp.config;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable, precomputed view of the operation whitelist, built once at
 * activation or modification time by {@link McpConfigService}.
 *
 * <p>Holds, in a single coherent snapshot:
 * <ul>
 *   <li>the raw, admin-entered entries ({@link #raw()}, for display and the
 *       service getters);</li>
 *   <li>the normalized canonical set ({@link #normalized()}, for
 *       enforcement);</li>
 *   <li>the derived depth ({@link #maxDepth()}, the segment count of the
 *       longest normalized entry, never below {@link #MIN_DEPTH}).</li>
 * </ul>
 *
 * <p>The snapshot is the unit swapped atomically (volatile) by
 * {@link McpConfigService}, so readers never see a mix of old and new policy.
 */
public final class WhitelistSnapshot {

    /** Floor for {@link #maxDepth()}, whatever the whitelist. */
    static final int MIN_DEPTH = 2;

    private final Set<String> raw;
    private final Set<String> normalized;
    private final int maxDepth;

    public WhitelistSnapshot(Set<String> raw, Set<String> normalized, int maxDepth) {
        // Copies keep insertion order and are wrapped unmodifiable, so later changes to the
        // caller's sets do not reach the snapshot.
        this.raw = Collections.unmodifiableSet(new LinkedHashSet<>(raw));
        this.normalized = Collections.unmodifiableSet(new LinkedHashSet<>(normalized));
        this.maxDepth = maxDepth;
    }

    /** The configured entries as stored ({@code query:x} / legacy {@code x}). */
    public Set<String> raw() {
        return raw;
    }

    /** The normalized canonical entries ({@code query.x}), for enforcement. */
    public Set<String> normalized() {
        return normalized;
    }

    /** Maximum GraphQL field-selection depth allowed for this whitelist. */
    public int maxDepth() {
        return maxDepth;
    }

    @Override
    public boolean equals(Object o) {
        // Set equality ignores order, so two snapshots built from the same entries in different
        // orders are equal.
        return o instanceof WhitelistSnapshot other
                && raw.equals(other.raw)
                && normalized.equals(other.normalized)
                && maxDepth == other.maxDepth;
    }

    @Override
    public int hashCode() {
        return Objects.hash(raw, normalized, maxDepth);
    }

    /** Builds a snapshot from raw admin entries: normalizes them and derives {@link #maxDepth()}. */
    public static WhitelistSnapshot of(Collection<String> rawEntries) {
        Set<String> raw = new LinkedHashSet<>(rawEntries);
        Set<String> normalized = WhitelistEntries.normalize(raw);
        // The operation prefix counts as a segment: "query.news.sites" gives 3. An empty or
        // all-malformed whitelist gives MIN_DEPTH, 2.
        int deepest = MIN_DEPTH;
        for (String entry : normalized) {
            deepest = Math.max(deepest, segmentCount(entry));
        }
        return new WhitelistSnapshot(raw, normalized, deepest);
    }

    /**
     * Whether the raw whitelist is empty, in which case the gate runs in its
     * read-only default: queries are allowed except those under the
     * {@code admin} subtree (which needs an explicit {@code query:admin}
     * entry), while mutations and subscriptions are denied.
     */
    public boolean isReadOnlyDefault() {
        // Based on raw, not normalized, so a whitelist made only of malformed entries is not the
        // read-only default and allows nothing.
        return raw.isEmpty();
    }

    private static int segmentCount(String canonical) {
        int segments = 1;
        for (int i = 0; i < canonical.length(); i++) {
            if (canonical.charAt(i) == '.') {
                segments++;
            }
        }
        return segments;
    }
}
