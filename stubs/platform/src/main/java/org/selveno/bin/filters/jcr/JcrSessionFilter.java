/* Stand-in of the platform: the filter that ends the content sessions of a request. */
package org.selveno.bin.filters.jcr;

import org.selveno.services.content.JCRSessionFactory;

public final class JcrSessionFilter {

    private JcrSessionFilter() {
    }

    /** Ends the request state of this thread: its sessions close. */
    public static void endRequest() {
        JCRSessionFactory.getInstance().closeAllSessions();
    }
}
