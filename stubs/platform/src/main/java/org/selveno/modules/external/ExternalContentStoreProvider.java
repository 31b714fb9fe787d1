/* Stand-in of the platform's external data provider module: a provider of external content. The stand-in mounts none. */
package org.selveno.modules.external;

import org.selveno.services.content.JCRStoreProvider;

public class ExternalContentStoreProvider extends JCRStoreProvider {
}
