/* Stand-in of the platform: the provider holding content nodes; the stand-in has one, its Jackrabbit repository. */
package org.selveno.services.content;

public class JCRStoreProvider {

    static final JCRStoreProvider DEFAULT = new JCRStoreProvider();

    protected JCRStoreProvider() {
    }

    /** Whether mixins of its nodes may be changed: they may in the repository. */
    public boolean isUpdateMixinAvailable() {
        return true;
    }

    /** Whether it is the default provider (the repository): the stand-in's one provider is. */
    public boolean isDefault() {
        return this == DEFAULT;
    }

    public String getKey() {
        return "default";
    }

    /** The registry registers definitions in the repository itself, so there is nothing more to deploy. */
    public void deployDefinitions(String systemId) {
    }

    public void undeployDefinitions(String systemId) {
    }
}
