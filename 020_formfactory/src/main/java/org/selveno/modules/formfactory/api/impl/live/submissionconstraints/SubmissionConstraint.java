/*
 * Subclasses supply both abstract methods, each of which may read the form's JCR nodes and throw
 * RepositoryException; contains is a shared helper for matching a string in an array.
 */
package org.selveno.modules.formfactory.api.impl.live.submissionconstraints;

import java.util.Arrays;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

/**
 * A rule that can block a form: evaluateConstraint answers true when it blocks, getResponse the answer then.
 */
public abstract class SubmissionConstraint {

    public abstract boolean evaluateConstraint(HttpServletRequest request, JCRSessionWrapper session,
            JCRNodeWrapper form) throws RepositoryException;

    public abstract Response getResponse(JCRNodeWrapper form, JCRNodeWrapper formDisplay, HttpServletRequest request)
            throws RepositoryException;

    protected boolean contains(String[] array, String target) {
        // A null array counts as not containing the target. Matching uses equals, so a null target
        // matches a null element.
        return array != null && Arrays.asList(array).contains(target);
    }
}
