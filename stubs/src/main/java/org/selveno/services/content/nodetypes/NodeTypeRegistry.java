/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content.nodetypes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.selveno.host.Content;
import org.springframework.core.io.Resource;

/** The registered node types, each with the module (system id) that declared it. */
public class NodeTypeRegistry {
    private static final NodeTypeRegistry INSTANCE = new NodeTypeRegistry();

    public static NodeTypeRegistry getInstance() {
        return INSTANCE;
    }

    public boolean hasNodeType(String name) {
        return Content.get().systemId(name) != null;
    }

    public ExtendedNodeType getNodeType(String name) throws NoSuchNodeTypeException {
        if (!hasNodeType(name)) {
            throw new NoSuchNodeTypeException(name);
        }
        return Content.get().nodeType(name);
    }

    /** Forgets the types of that module. */
    public void unregisterNodeTypes(String systemId) {
        Content.get().unregister(systemId);
    }

    /** Registers the types of a CND file as declared by that module. */
    public void addDefinitionsFile(Resource resource, String systemId) throws IOException, ParseException, RepositoryException {
        try (InputStream in = resource.getInputStream()) {
            Content.get().registerCnd(new String(in.readAllBytes(), StandardCharsets.UTF_8), systemId);
        } catch (RepositoryException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseException(e.getMessage(), e);
        }
    }

    /** Labels are computed on each call here, so there is nothing to flush. */
    public void flushLabels() {
    }
}
