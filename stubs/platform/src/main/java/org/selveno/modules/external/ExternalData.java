/* Stand-in of the platform's external data module: the data of an external node, handed on in content events (info "externalData"). */
package org.selveno.modules.external;

import java.io.Serializable;

public class ExternalData implements Serializable {

    private static final long serialVersionUID = 1L;
}
