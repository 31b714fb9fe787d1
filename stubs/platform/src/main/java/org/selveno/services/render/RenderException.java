/* Stand-in of the platform: a render that failed. */
package org.selveno.services.render;

public class RenderException extends Exception {

    public RenderException(String message) {
        super(message);
    }

    public RenderException(Throwable cause) {
        super(cause);
    }
}
