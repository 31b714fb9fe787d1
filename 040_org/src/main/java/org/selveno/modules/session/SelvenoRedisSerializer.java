/*
 * Converts session values to and from bytes with Java serialization so they can be stored in
 * Redis. During deserialization, classes are resolved through a
 * ClassLoaderUtils.CoreAndModulesClassLoader. Null and empty map to each other: serialize(null)
 * gives an empty array, and deserialize of null or an empty array gives null.
 */
package org.selveno.modules.session;

import org.selveno.utils.ClassLoaderUtils;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.serializer.Spring4DefaultDeserializer;
import org.springframework.core.serializer.support.DeserializingConverter;
import org.springframework.core.serializer.support.SerializingConverter;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

/**
 * RedisSerializer&lt;Object&gt; based on Java serialization.
 * Uses the core and modules class loader during deserialization.
 */
public class SelvenoRedisSerializer implements RedisSerializer<Object> {

    private static final byte[] EMPTY_ARRAY = new byte[0];

    private Converter<Object, byte[]> serializer = new SerializingConverter();
    /**
     * The loader wraps the class loader that loaded CoreAndModulesClassLoader itself, and classes
     * named in the stored bytes are looked up through it.
     */
    private Converter<byte[], Object> deserializer = new DeserializingConverter(new Spring4DefaultDeserializer(new ClassLoaderUtils.CoreAndModulesClassLoader(ClassLoaderUtils.CoreAndModulesClassLoader.class.getClassLoader())));

    @Override
    public Object deserialize(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            return deserializer.convert(bytes);
        }
        catch (Exception ex) {
            // Any converter failure surfaces as SerializationException with the original cause
            // attached.
            throw new SerializationException("Cannot deserialize", ex);
        }
    }

    public byte[] serialize(Object object) {
        if (object == null) {
            return EMPTY_ARRAY;
        }
        try {
            return serializer.convert(object);
        }
        catch (Exception ex) {
            throw new SerializationException("Cannot serialize", ex);
        }
    }
}
