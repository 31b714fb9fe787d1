/* Stand-in of the platform: finds beans in the platform context and in the started modules' contexts. */
package org.selveno.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;

public final class SpringContextSingleton {

    private static final List<ApplicationContext> MODULE_CONTEXTS = new ArrayList<>();
    private static ApplicationContext platformContext;

    private SpringContextSingleton() {
    }

    public static void setPlatformContext(ApplicationContext context) {
        platformContext = context;
    }

    /** The platform's bean of that name, else the one of the first started module that declares it, or null. */
    public static Object getBean(String name) {
        return platformContext != null && platformContext.containsBean(name) ? platformContext.getBean(name)
                : getBeanInModulesContext(name);
    }

    public static void addModuleContext(ApplicationContext context) {
        MODULE_CONTEXTS.add(context);
    }

    /** The bean of that name in the first started module that declares it, or null. */
    public static Object getBeanInModulesContext(String name) {
        for (ApplicationContext context : MODULE_CONTEXTS) {
            if (context.containsBean(name)) {
                return context.getBean(name);
            }
        }
        return null;
    }

    private static final SpringContextSingleton INSTANCE = new SpringContextSingleton();

    public static SpringContextSingleton getInstance() {
        return INSTANCE;
    }

    /** The platform's context. */
    public ApplicationContext getContext() {
        return platformContext;
    }

    /** Publishes the event in every module's context. */
    public static void publishEvent(ApplicationEvent event) {
        for (ApplicationContext context : MODULE_CONTEXTS) {
            context.publishEvent(event);
        }
    }
}
