/* Stand-in of the platform: a file inside a module's bundle, as a Spring resource. */
package org.selveno.osgi;

import java.net.URL;

import org.osgi.framework.Bundle;
import org.springframework.core.io.UrlResource;

public class BundleResource extends UrlResource {

    private final Bundle bundle;

    public BundleResource(URL url, Bundle bundle) {
        super(url);
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
