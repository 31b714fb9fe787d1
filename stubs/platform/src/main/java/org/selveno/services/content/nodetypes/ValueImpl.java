/* Stand-in of the platform: a property value given as text and a type (javax.jcr.PropertyType). */
package org.selveno.services.content.nodetypes;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Calendar;

import javax.jcr.Binary;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;

import org.apache.jackrabbit.value.ValueFactoryImpl;

public class ValueImpl implements Value {

    private final Value value;

    public ValueImpl(String value, int type) {
        try {
            this.value = ValueFactoryImpl.getInstance().createValue(value, type);
        } catch (ValueFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getString() throws RepositoryException {
        return value.getString();
    }

    @Override
    public InputStream getStream() throws RepositoryException {
        return value.getBinary().getStream();
    }

    @Override
    public Binary getBinary() throws RepositoryException {
        return value.getBinary();
    }

    @Override
    public long getLong() throws RepositoryException {
        return value.getLong();
    }

    @Override
    public double getDouble() throws RepositoryException {
        return value.getDouble();
    }

    @Override
    public BigDecimal getDecimal() throws RepositoryException {
        return value.getDecimal();
    }

    @Override
    public Calendar getDate() throws RepositoryException {
        return value.getDate();
    }

    @Override
    public boolean getBoolean() throws RepositoryException {
        return value.getBoolean();
    }

    @Override
    public int getType() {
        return value.getType();
    }
}
