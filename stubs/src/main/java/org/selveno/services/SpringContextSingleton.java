/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services;

import org.selveno.host.Registry;

/** The platform's named beans; here, the registered service whose class has that simple name. */
public final class SpringContextSingleton {
    private SpringContextSingleton() {
    }

    public static Object getBean(String name) {
        return Registry.get().named(name);
    }
}
