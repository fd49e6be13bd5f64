/*
 * Exposes a mutation field that hands a JSON script to the provisioning service. A call must first
 * pass the admin permission annotation. It must then pass a caller guard, which receives the
 * servlet request, the current user's name, the session-request setting and the user manager's
 * password check. Only after that is the provisioning service looked up. Script failures are
 * logged and reach the client as a fetching error carrying the exception message; success returns
 * true.
 */
package org.selveno.community.graphql.provider.dxm.extensions.provisioning;

import javax.servlet.http.HttpServletRequest;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;
import graphql.schema.DataFetchingEnvironment;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.security.GraphQLRequiresPermission;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.provisioning.ProvisioningManager;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a provisioning script, once the caller passes the script caller guard.
 */
@GraphQLTypeExtension(DXGraphQLProvider.Mutation.class)
public final class ProvisioningMutation {

    private static final Logger logger = LoggerFactory.getLogger(ProvisioningMutation.class);

    /**
     * Only the static field method is used, so no instance is needed.
     */
    private ProvisioningMutation() {
    }

    @GraphQLField
    @GraphQLName("runProvisioningScript")
    @GraphQLDescription("Runs a provisioning script (a JSON list of operations); true once it has run")
    @GraphQLRequiresPermission("admin")
    public static boolean runProvisioningScript(
            @GraphQLName("script") @GraphQLNonNull @GraphQLDescription("The script") String script,
            DataFetchingEnvironment environment) {
        // The guard inspects the servlet request stored in the GraphQL context and the name of the
        // user the JCR session factory reports as current.
        HttpServletRequest request = environment.getGraphQlContext().get(HttpServletRequest.class);
        SelvenoUser user = JCRSessionFactory.getInstance().getCurrentUser();
        ProvisioningSettings settings = BundleUtils.getOsgiService(ProvisioningSettings.class, null);
        // A missing settings service counts as session requests not allowed.
        if (!ScriptCallerPolicy.accepts(request, user == null ? null : user.getName(),
                settings != null && settings.isAllowSessionRequests(),
                SelvenoUserManagerService.getInstance()::checkPassword)) {
            // Every guard refusal gives this one message, which the session test compares word for
            // word.
            throw new DataFetchingException("Session requests must carry the caller's Basic credentials");
        }
        // Looked up on each call, so a missing provisioning service shows up as this error rather
        // than as a null dereference.
        ProvisioningManager provisioning = BundleUtils.getOsgiService(ProvisioningManager.class, null);
        if (provisioning == null) {
            throw new DataFetchingException("The provisioning service is not available");
        }
        try {
            // The second argument selects the script format; the scripts the tests send are JSON
            // lists of operations.
            provisioning.executeScript(script, "json");
        } catch (Exception e) {
            logger.warn("provisioning script refused: {}", e.getMessage());
            // Any exception, checked or not, becomes a fetching error whose text carries the
            // original message, so the client sees why the script was refused.
            throw new DataFetchingException("The script could not be run: " + e.getMessage());
        }
        logger.info("provisioning script run by {}", user.getName());
        return true;
    }
}
