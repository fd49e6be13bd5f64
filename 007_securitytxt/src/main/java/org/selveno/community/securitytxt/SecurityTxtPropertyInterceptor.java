package org.selveno.community.securitytxt;

import javax.jcr.AccessDeniedException;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.nodetype.ConstraintViolationException;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRStoreService;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.interceptor.BaseInterceptor;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * JCR-level backstop that enforces, for every property on a {@code jnt:securitytxt} node:
 * <ol>
 *   <li>The {@code siteAdminSecurityTxt} edit right - regardless of which API path triggers
 *       the write.</li>
 *   <li>Single-line invariant for string values: each provided value, single or multi-valued,
 *       must be CR/LF free.</li>
 * </ol>
 * <p>
 * System-session writes (boot-time node creation, internal automation) bypass the permission
 * check. The single-line invariant applies even to system writes - we never want CR/LF in
 * the persisted property values.
 */
@Component(service = {}, immediate = true)
public class SecurityTxtPropertyInterceptor extends BaseInterceptor {

    public static final String NODE_TYPE = "jnt:securitytxt";
    public static final String PERMISSION = "siteAdminSecurityTxt";

    @Activate
    public void activate() {
        JCRStoreService.getInstance().addInterceptor(this);
    }

    @Deactivate
    public void deactivate() {
        JCRStoreService.getInstance().removeInterceptor(this);
    }

    @Override
    public boolean canApplyOnProperty(JCRNodeWrapper node, ExtendedPropertyDefinition definition) {
        ExtendedNodeType declaringType = definition.getDeclaringNodeType();
        // Only properties declared by jnt:securitytxt itself are intercepted. Properties it
        // inherits from supertypes or mixins fall outside both checks, and a null declaring type
        // never matches.
        return declaringType != null && NODE_TYPE.equals(declaringType.getName());
    }

    @Override
    public Value beforeSetValue(JCRNodeWrapper node, String name, ExtendedPropertyDefinition definition, Value value)
            throws RepositoryException {
        // Rights are checked before content, so an unauthorised caller gets AccessDeniedException
        // even when the value is also multi-line.
        checkEditRights(node);
        checkSingleLine(name, value);
        return value;
    }

    @Override
    public Value[] beforeSetValues(JCRNodeWrapper node, String name, ExtendedPropertyDefinition definition, Value[] values)
            throws RepositoryException {
        checkEditRights(node);
        // A null array has already passed the rights check and has nothing to validate.
        if (values != null) {
            for (Value value : values) {
                checkSingleLine(name, value);
            }
        }
        return values;
    }

    @Override
    public void beforeRemove(JCRNodeWrapper node, String name, ExtendedPropertyDefinition definition)
            throws RepositoryException {
        checkEditRights(node);
    }

    static void checkEditRights(JCRNodeWrapper node) throws RepositoryException {
        // System sessions skip only this permission check; checkSingleLine still runs for them.
        if (node.getSession().isSystem()) {
            return;
        }
        JCRSiteNode site = node.getResolveSite();
        // The permission is evaluated on the resolved site when there is one, otherwise on the
        // node itself.
        boolean allowed = site != null
                ? site.hasPermission(PERMISSION)
                : node.hasPermission(PERMISSION);
        if (!allowed) {
            throw new AccessDeniedException(PERMISSION);
        }
    }

    static void checkSingleLine(String name, Value value) throws RepositoryException {
        // Null values and non-string types are not checked for CR/LF.
        if (value == null || value.getType() != PropertyType.STRING) {
            return;
        }
        if (!SecurityTxtFieldValidator.isFreeOfCrlf(value.getString())) {
            throw new ConstraintViolationException("Invalid value for field '" + name + "': must be a single line");
        }
    }
}
