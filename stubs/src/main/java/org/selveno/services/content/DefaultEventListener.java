/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content;

import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventListener;

/** A JCR listener service: the host registers it with the observation of its workspace, path and node types. */
public abstract class DefaultEventListener implements EventListener {
    private String workspace = "default";

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public int getEventTypes() {
        return Event.NODE_ADDED | Event.NODE_REMOVED | Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED;
    }

    public String getPath() {
        return "/";
    }

    public String[] getNodeTypes() {
        return null;
    }

    /** Whether the event comes from another cluster node; this stand-in is a single node. */
    public boolean isExternal(Event event) throws RepositoryException {
        return false;
    }
}
