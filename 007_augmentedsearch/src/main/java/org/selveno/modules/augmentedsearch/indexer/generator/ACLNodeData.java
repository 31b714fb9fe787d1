/*
 * Mutable holder for the principal paths and role names that ACLProcessor gathers for one node;
 * arrays are kept and returned as passed, and roles may be null.
 */
package org.selveno.modules.augmentedsearch.indexer.generator;

public class ACLNodeData {

    private String[] principalKeys;

    private String[] roles;

    public ACLNodeData(String[] principalKeys, String[] roles) {
        super();
        this.principalKeys = principalKeys;
        this.roles = roles;
    }

    public String[] getPrincipalKeys() {
        return principalKeys;
    }

    public void setPrincipalKeys(String[] principalKeys) {
        this.principalKeys = principalKeys;
    }

    public String[] getRoles() {
        return roles;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

}
