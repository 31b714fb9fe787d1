package org.selveno.modules.session.hazelcast;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads serialized sessions whose attributes may be of classes of any module: classes are resolved through the given
 * class loader, else as a plain object stream does.
 */
public class ClassLoaderAwareObjectInputStream extends ObjectInputStream {

    private final ClassLoader classLoader;

    public ClassLoaderAwareObjectInputStream(ClassLoader classLoader, InputStream in) throws IOException {
        super(in);
        this.classLoader = classLoader;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (classLoader != null) {
            try {
                return ClassLoaderUtil.loadClass(desc.getName(), classLoader);
            } catch (ClassNotFoundException e) {
                // not one of the modules' classes: primitives and arrays among them
            }
        }
        return super.resolveClass(desc);
    }
}
