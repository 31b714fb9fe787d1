package org.selveno.modules.forms.api.impl.live.submissionconstraints;

import java.util.List;

/**
 * Implementations supply the constraints in the order the manager checks them.
 */
public interface SubmissionConstraintListProvider {

    /**
     * Return a default ordered list of SubmissionConstraints
     */
     List<SubmissionConstraint> getList();
}
