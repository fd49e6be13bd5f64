package org.selveno.community.contentgovernance.settings;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;

/**
 * Breaks ACL inheritance on module data nodes so that they are private to the module.
 */
public final class PrivateStore {

    private PrivateStore() {
    }

    /**
     * Breaks ACL inheritance on the node.
     *
     * @return {@code true} when inheritance had to be broken, {@code false} when it already was
     * @throws RepositoryException when inheritance could not be broken
     */
    public static boolean protect(JCRNodeWrapper node) throws RepositoryException {
        // Returning early leaves a node that is already private untouched and reports that nothing
        // changed.
        if (node.getAclInheritanceBreak()) {
            return false;
        }
        node.setAclInheritanceBreak(true);
        // Reading the flag back catches a setter that returned without taking effect, so a caller
        // never gets a node it believes private when it is not.
        if (!node.getAclInheritanceBreak()) {
            throw new RepositoryException("could not make " + node.getPath() + " private to the module");
        }
        return true;
    }
}
