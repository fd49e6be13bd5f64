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

    public List<BaseInterceptor> getInterceptors() {
        return interceptors;
    }
}
