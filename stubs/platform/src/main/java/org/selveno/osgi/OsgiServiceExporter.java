/*
 * Stand-in of the platform: what a module's Spring context declares with osgi:service, a bean registered as an OSGi
 * service under its interfaces while the context runs.
 */
package org.selveno.osgi;

import java.util.List;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class OsgiServiceExporter implements InitializingBean, DisposableBean {

    private Object service;
    private List<String> interfaces;
    private ServiceRegistration<?> registration;

    public void setService(Object service) {
        this.service = service;
    }

    public void setInterfaces(List<String> interfaces) {
        this.interfaces = interfaces;
    }

    @Override
    public void afterPropertiesSet() {
        registration = FrameworkService.getBundleContext().registerService(interfaces.toArray(new String[0]), service, null);
    }

    @Override
    public void destroy() {
        registration.unregister();
    }
}
