/* Stand-in of the Selveno platform (stubs/): EventAdmin, posting to EventHandler services by event.topics. */
package org.selveno.host;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.framework.Filter;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Events implements EventAdmin {
    private static final Logger LOG = LoggerFactory.getLogger(Events.class);
    private final Registry registry;
    private final ExecutorService async = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "event-admin");
        t.setDaemon(true);
        return t;
    });

    Events(Registry registry) {
        this.registry = registry;
    }

    @Override
    public void postEvent(Event event) {
        async.execute(() -> sendEvent(event));
    }

    @Override
    public void sendEvent(Event event) {
        for (Registry.Service s : registry.all(EventHandler.class.getName(), null)) {
            Object topics = s.properties().get(EventConstants.EVENT_TOPIC);
            Object filter = s.properties().get(EventConstants.EVENT_FILTER);
            // A malformed event.filter throws out of sendEvent here, so later handlers get
            // nothing; the OSGi Event Admin spec ignores that one handler instead.
            Filter f = filter == null ? null : Registry.filter(filter.toString());
            if (matches(topics, event.getTopic()) && (f == null || event.matches(f))) {
                try {
                    ((EventHandler) s.object()).handleEvent(event);
                } catch (RuntimeException e) {
                    LOG.warn("event handler failed on {}: {}", event.getTopic(), e.toString());
                }
            }
        }
    }

    static boolean matches(Object topics, String topic) {
        // A Collection of topics is read as one string here, unlike the spec's String+ property
        // type.
        List<String> list = topics instanceof String[] a ? List.of(a) : topics == null ? List.of() : List.of(topics.toString());
        return list.stream().anyMatch(t -> t.equals("*") || t.equals(topic)
                || (t.endsWith("/*") && topic.startsWith(t.substring(0, t.length() - 1))));
    }

    void stop() {
        async.shutdownNow();
    }
}
