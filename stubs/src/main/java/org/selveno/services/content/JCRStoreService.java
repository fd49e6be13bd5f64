/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.selveno.services.content.interceptor.BaseInterceptor;

public class JCRStoreService {
    private static final JCRStoreService INSTANCE = new JCRStoreService();
    private final List<BaseInterceptor> interceptors = new CopyOnWriteArrayList<>();

    public static JCRStoreService getInstance() {
        return INSTANCE;
    }

    public void addInterceptor(BaseInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    public void removeInterceptor(BaseInterceptor interceptor) {
        interceptors.remove(interceptor);
    }

    /** Stores a module's definitions; in this stand-in the registered definitions are the stored ones. */
    public void deployDefinitions(String systemId) {
    }

    /** Drops a module's stored definitions; in this stand-in the registered definitions are the stored ones. */
    public void undeployDefinitions(String systemId) {
    }

    public List<BaseInterceptor> getInterceptors() {
        return interceptors;
    }
}
