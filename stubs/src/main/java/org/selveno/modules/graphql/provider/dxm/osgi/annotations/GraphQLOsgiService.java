/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.modules.graphql.provider.dxm.osgi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** With @Inject on a field of a GraphQL source object: filled with the service of the field's type. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GraphQLOsgiService {
}
