/* Stand-in of the platform: the provider holding content nodes; the stand-in has one, its Jackrabbit repository. */
package org.selveno.services.content;

public final class JCRStoreProvider {

    static final JCRStoreProvider DEFAULT = new JCRStoreProvider();

    private JCRStoreProvider() {
    }

    /** Whether mixins of its nodes may be changed: they may in the repository. */
    public boolean isUpdateMixinAvailable() {
        return true;
    }

    /** The registry registers definitions in the repository itself, so there is nothing more to deploy. */
    public void deployDefinitions(String systemId) {
    }

    public void undeployDefinitions(String systemId) {
    }
}
