/* Stand-in of the platform's GraphQL provider module: finds the annotated classes of the bundle of an object. */
package org.selveno.modules.graphql.provider.dxm;

import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public final class BundleScanner {

    private BundleScanner() {
    }

    /** The classes carrying the annotation, typed as the caller expects them (the annotation implies the type). */
    @SuppressWarnings("unchecked")
    public static <T> Collection<Class<? extends T>> getClasses(Object object, Class<? extends Annotation> annotation) {
        List<Class<? extends T>> classes = new ArrayList<>();
        Bundle bundle = FrameworkUtil.getBundle(object.getClass());
        Enumeration<URL> entries = bundle.findEntries("/", "*.class", true);
        while (entries != null && entries.hasMoreElements()) {
            String path = entries.nextElement().getPath();
            String name = path.substring(1, path.length() - ".class".length()).replace('/', '.');
            try {
                Class<?> type = bundle.loadClass(name);
                if (type.isAnnotationPresent(annotation)) {
                    classes.add((Class<? extends T>) type);
                }
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                // a class that cannot load is no extension
            }
        }
        return classes;
    }
}
