/* Stand-in of the platform: an unchecked failure of the platform or of a module. */
package org.selveno.exceptions;

public class SelvenoRuntimeException extends RuntimeException {

    public SelvenoRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
