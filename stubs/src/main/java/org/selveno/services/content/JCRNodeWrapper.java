/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.nodetypes.ExtendedNodeType;

public interface JCRNodeWrapper extends Node {
    String getPath();

    String getName();

    JCRNodeWrapper getNode(String relPath) throws RepositoryException;

    JCRNodeIteratorWrapper getNodes() throws RepositoryException;

    JCRPropertyWrapper getProperty(String relPath) throws RepositoryException;

    JCRNodeWrapper addNode(String relPath) throws RepositoryException;

    JCRNodeWrapper addNode(String relPath, String primaryNodeTypeName) throws RepositoryException;

    JCRNodeWrapper getParent() throws RepositoryException;

    JCRSessionWrapper getSession() throws RepositoryException;

    ExtendedNodeType getPrimaryNodeType() throws RepositoryException;

    String getPrimaryNodeTypeName();

    JCRSiteNode getResolveSite() throws RepositoryException;

    String getDisplayableName();

    /** The text of a property in the session's language, null when absent. */
    String getPropertyAsString(String name);

    /** Whether the session's user holds the permission on this node. */
    boolean hasPermission(String permission);

    boolean getAclInheritanceBreak();

    boolean setAclInheritanceBreak(boolean inheritanceBreak) throws RepositoryException;

    /** Deep copy under dest, translations included, with new identifiers. */
    boolean copy(JCRNodeWrapper dest, String name, boolean allowsExternalSharedNodes) throws RepositoryException;
}
