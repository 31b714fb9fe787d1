/*
 * An immutable value: the constructor sets all four fields once, and getters only read them back.
 */
package org.selveno.modules.forms.formserialization.models;

/**
 * A user or group found by the user and group search.
 */
public class Principal {

    private final boolean isGroup;
    private final String name;
    private final String firstName;
    private final String lastName;

    public Principal(boolean isGroup, String name, String firstName, String lastName) {
        this.isGroup = isGroup;
        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     * Under bean naming this getter exposes a property called group, not isGroup, to tools such as
     * Jackson.
     */
    public boolean isGroup() {
        return isGroup;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
