package org.selveno.community.contentgovernance.compliance.service.internal;

import java.io.IOException;
import java.net.URL;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.selveno.community.contentgovernance.settings.SiteFeatures;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.content.JCRStoreService;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.content.nodetypes.ParseException;
import org.selveno.settings.SettingsBean;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.UrlResource;

/**
 * Hands the compliance glossary node types over to this module when they are still registered
 * to the previous owner while that module is no longer installed.
 *
 * <p>The types are re-registered from this module's own definitions file; on the processing
 * server the stored definitions are deployed for this module and removed for the previous one.
 */
@Component(immediate = true)
public class GlossaryTypeOwner {

    private static final Logger logger = LoggerFactory.getLogger(GlossaryTypeOwner.class);

    /** The symbolic name of the module this one takes the types over from. */
    static final String PREVIOUS_OWNER = "content-compliance-scan";

    static final String GLOSSARY_TYPE = "ccs:glossary";

    @Activate
    protected void activate() {
        try {
            // The check runs on every activation; once the types are owned by another module,
            // owner() no longer returns the previous owner and nothing happens.
            if (!mustTakeOver(owner(), installed(PREVIOUS_OWNER))) {
                return;
            }
            // This name is the systemId the definitions are registered under and deployed for.
            takeOver(SiteFeatures.MODULE);
        } catch (Exception e) {
            // the types simply stay where they are
            logger.warn("Could not take over the compliance glossary types from {}: {}", PREVIOUS_OWNER,
                    e.toString());
        }
    }

    /**
     * Are the types still registered to the previous owner while that module is not installed?
     */
    static boolean mustTakeOver(String currentOwner, boolean previousInstalled) {
        return PREVIOUS_OWNER.equals(currentOwner) && !previousInstalled;
    }

    /** The module the glossary type is registered to, or {@code null} when it is not registered. */
    private static String owner() {
        NodeTypeRegistry registry = NodeTypeRegistry.getInstance();
        if (!registry.hasNodeType(GLOSSARY_TYPE)) {
            return null;
        }
        try {
            ExtendedNodeType type = registry.getNodeType(GLOSSARY_TYPE);
            return type.getSystemId();
        } catch (NoSuchNodeTypeException e) {
            return null;
        }
    }

    /** Whether any version of the module is deployed. */
    private static boolean installed(String moduleId) {
        return ServicesRegistry.getInstance().getSelvenoTemplateManagerService()
                .getAnyDeployedTemplatePackage(moduleId) != null;
    }

    private void takeOver(String own) throws IOException, ParseException, RepositoryException {
        // The resource is looked up through this bundle's class loader, so the file comes from
        // this module.
        URL cnd = getClass().getClassLoader().getResource("META-INF/definitions.cnd");
        if (cnd == null) {
            logger.warn("No definitions in {}: the compliance glossary types stay with {}", own,
                    PREVIOUS_OWNER);
            return;
        }
        NodeTypeRegistry registry = NodeTypeRegistry.getInstance();
        // The previous owner's types are unregistered before ours are added, so they are never
        // registered twice under one name.
        registry.unregisterNodeTypes(PREVIOUS_OWNER);
        registry.addDefinitionsFile(new UrlResource(cnd), own);
        // Stored definitions are only changed on the processing server; other cluster nodes only
        // update their in-memory registry.
        if (SettingsBean.getInstance().isProcessingServer()) {
            // the stored definitions follow: deploy ours and drop the previous owner's
            JCRStoreService.getInstance().deployDefinitions(own);
            JCRStoreService.getInstance().undeployDefinitions(PREVIOUS_OWNER);
        }
        // cached labels may still come from the previous owner's definitions
        registry.flushLabels();
        // Read again after the change, so the log shows the owner actually registered.
        String now = owner();
        logger.info("Compliance glossary types taken over from {}: now registered to {}", PREVIOUS_OWNER, now);
    }
}
