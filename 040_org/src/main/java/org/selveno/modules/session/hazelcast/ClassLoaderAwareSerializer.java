package org.selveno.modules.session.hazelcast;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.StreamSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.springframework.session.MapSession;

/**
 * Hazelcast serializer of the stored sessions: Java serialization, read back with the class loader of the Hazelcast
 * configuration, so that attributes of module classes are found.
 */
public class ClassLoaderAwareSerializer implements StreamSerializer<MapSession> {

    /** Type ids of custom serializers must be positive and unique in the configuration. */
    private static final int TYPE_ID = 7400;

    @Override
    public void write(ObjectDataOutput out, MapSession session) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            oos.writeObject(session);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    @Override
    public MapSession read(ObjectDataInput in) throws IOException {
        try (ClassLoaderAwareObjectInputStream ois = new ClassLoaderAwareObjectInputStream(in.getClassLoader(),
                new ByteArrayInputStream(in.readByteArray()))) {
            return (MapSession) ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Cannot read session", e);
        }
    }

    @Override
    public int getTypeId() {
        return TYPE_ID;
    }

    @Override
    public void destroy() {
        // nothing held
    }
}
