/* Stand-in of the Selveno platform (stubs/): starts the local stand-ins of the outside servers, and jExperience's access to one. */
package org.selveno.host;

import java.util.ArrayList;
import java.util.List;

import org.selveno.host.botrank.BotRankStandIn;
import org.selveno.host.jcustomer.JCustomer;
import org.selveno.host.salesforce.Salesforce;
import org.selveno.modules.jexperience.admin.ContextServerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Salesforce stand-in (HTTPS on 127.0.0.1:8443, reached as {@code acme.my.salesforce.com} through
 * {@code -Djdk.net.hosts.file=stubs/salesforce/hosts} and trusted through {@code stubs/salesforce/truststore.p12}) and
 * the jCustomer stand-in (HTTP on 127.0.0.1:8181), the BotRank stand-in (HTTP on 127.0.0.1:8091), with the ContextServerService service that reaches jCustomer. A
 * port already taken is logged and left: the host runs on without that stand-in.
 */
final class Outside {
    private static final Logger LOG = LoggerFactory.getLogger(Outside.class);
    static final int SALESFORCE_PORT = 8443;
    static final int JCUSTOMER_PORT = 8181;
    static final int BOTRANK_PORT = 8091;
    private static final List<Runnable> STOPS = new ArrayList<>();

    private Outside() {
    }

    static synchronized void start(Registry registry) {
        registry.register(new ContextServerService(), ContextServerService.class);
        try {
            STOPS.add(Salesforce.start(SALESFORCE_PORT)::stop);
        } catch (Exception e) {
            LOG.warn("Salesforce stand-in not started on port {}: {}", SALESFORCE_PORT, e.toString());
        }
        try {
            STOPS.add(BotRankStandIn.start(BOTRANK_PORT)::stop);
        } catch (RuntimeException e) {
            LOG.warn("BotRank stand-in not started on port {}: {}", BOTRANK_PORT, e.toString());
        }
        try {
            STOPS.add(JCustomer.start(JCUSTOMER_PORT)::stop);
        } catch (Exception e) {
            LOG.warn("jCustomer stand-in not started on port {}: {}", JCUSTOMER_PORT, e.toString());
        }
    }

    static synchronized void stop() {
        STOPS.forEach(Runnable::run);
        STOPS.clear();
    }
}
