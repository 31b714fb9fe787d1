/*
 * Stand-in of a Spring 4 class that the Spring in use lacks: Java deserialization with classes resolved through
 * a given class loader. Spring 5's DefaultDeserializer does that work.
 */
package org.springframework.core.serializer;

public class Spring4DefaultDeserializer extends DefaultDeserializer {

    public Spring4DefaultDeserializer(ClassLoader classLoader) {
        super(classLoader);
    }
}
