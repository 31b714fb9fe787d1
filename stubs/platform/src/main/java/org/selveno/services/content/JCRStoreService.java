/* Stand-in of the platform: the content store's registry of property interceptors, run on property writes. */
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

    List<BaseInterceptor> getInterceptors() {
        return interceptors;
    }
}
