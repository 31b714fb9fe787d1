package org.selveno.modules.formfactory.api.impl.live.submissionconstraints;

import java.util.List;

/**
 * Implement this interface if you want to have your own list of constraints
 *
 */
public interface SubmissionConstraintListProvider {
    /**
     * The manager evaluates constraints in the order of this list.
     */
    public List<SubmissionConstraint> getList();
}
