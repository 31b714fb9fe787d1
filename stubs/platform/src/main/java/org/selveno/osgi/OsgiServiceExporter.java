/*
 * Stand-in of the platform: what a module's Spring context declares with osgi:service, a bean registered as an OSGi
 * service under its interfaces while the context runs.
 */
package org.selveno.osgi;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class OsgiServiceExporter implements InitializingBean, DisposableBean {

    private Object service;
    private List<String> interfaces;
    private Map<String, Object> properties = Map.of();
    private ServiceRegistration<?> registration;

    public void setService(Object service) {
        this.service = service;
    }

    public void setInterfaces(List<String> interfaces) {
        this.interfaces = interfaces;
    }

    /** The service's properties (such as a servlet's "alias"). */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    @Override
    public void afterPropertiesSet() {
        registration = FrameworkService.getBundleContext().registerService(interfaces.toArray(new String[0]), service,
                new Hashtable<>(properties));
    }

    @Override
    public void destroy() {
        registration.unregister();
    }
}
