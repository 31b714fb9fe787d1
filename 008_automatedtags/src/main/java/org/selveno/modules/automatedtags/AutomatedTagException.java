package org.selveno.modules.automatedtags;

/**
 * A failure to tag a node: the node could not be read or Rekognition did not answer with labels. Unchecked, so
 * that it can leave the tagging tasks run as suppliers.
 */
public class AutomatedTagException extends RuntimeException {

    public AutomatedTagException(String message, Throwable cause) {
        super(message, cause);
    }

    public AutomatedTagException(Throwable cause) {
        super(cause);
    }
}
