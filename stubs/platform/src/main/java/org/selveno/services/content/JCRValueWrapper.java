/* Stand-in of the platform: a property value. */
package org.selveno.services.content;

import javax.jcr.Value;

public interface JCRValueWrapper extends Value {
}
