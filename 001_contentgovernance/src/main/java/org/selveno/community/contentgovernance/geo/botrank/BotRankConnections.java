package org.selveno.community.contentgovernance.geo.botrank;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * The directory of the configured organisations. It turns a site property into a
 * connection and knows whether a site is allowed to use it.
 */
@Component(
        service = BotRankConnections.class,
        immediate = true,
        property = {
                "service.description=GEO readiness - BotRank connections",
                "service.vendor=Selveno Solutions Group SA"
        }
)
public class BotRankConnections {

    // The map is used as a concurrent set, because bind and unbind can run while lookups iterate.
    private final Map<BotRankConnection, Boolean> bound = new ConcurrentHashMap<>();

    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
    protected void bind(BotRankConnection connection) {
        bound.put(connection, Boolean.TRUE);
    }

    protected void unbind(BotRankConnection connection) {
        bound.remove(connection);
    }

    /**
     * Resolve a site property to a usable connection, or {@code null} for any reason
     * not to call with it: no id, unknown id, an id used by more than one file, a
     * site the connection does not allow, or a connection with a problem.
     */
    public BotRankConnection forSite(String id, String siteKey) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        BotRankConnection found = null;
        for (BotRankConnection c : bound.keySet()) {
            // Every bound connection is compared, including ones with problems, so a duplicate id
            // is refused even when the other file is unusable.
            if (id.equals(c.id())) {
                if (found != null) {
                    return null; // two files, one name: refuse rather than pick an organisation
                }
                found = c;
            }
        }
        return found != null && found.allows(siteKey) && found.problem() == null ? found : null;
    }

    /** The operator-facing reason a connection cannot be used, or {@code null}. */
    public String problemOf(BotRankConnection connection) {
        if (connection.problem() != null) {
            return connection.problem();
        }
        int same = 0;
        for (BotRankConnection c : bound.keySet()) {
            if (c.id().equals(connection.id())) {
                same++;
            }
        }
        // A duplicate id is only reported once the connection's own problem is absent.
        return same > 1 ? "another configuration file has the same id" : null;
    }

    /** The organisations a site may use, sorted by label. */
    public List<BotRankConnection> visibleTo(String siteKey) {
        List<BotRankConnection> out = new ArrayList<>();
        // Connections with problems are listed too, so an operator can see why they are unusable.
        for (BotRankConnection c : bound.keySet()) {
            if (c.allows(siteKey)) {
                out.add(c);
            }
        }
        out.sort(Comparator.comparing(BotRankConnection::label));
        return out;
    }
}
