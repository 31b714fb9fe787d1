package org.selveno.modules.formfactory.api.impl.live.submissionconstraints;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the simplest list of error constraints, as we can see it doesn't have an "empty field" constraint.
 * If want to implement your own Constraints and add them to this list you will have to not use this class to add your own list.
 * If not the new constraints will never be called.
 *
 */
public class BasicConstraintsList implements SubmissionConstraintListProvider {
    /**
     * Order matters, because the manager stops at the first broken constraint. An earlier
     * submission is therefore reported before limit and date errors.
     */
    @Override
    public List<SubmissionConstraint> getList() {
        List<SubmissionConstraint> list = new ArrayList<SubmissionConstraint>();

        list.add(new UserSubmittedForm());
        list.add(new MaxSubmissionsReached());
        list.add(new SubmissionNotStarted());
        list.add(new SubmissionPastDue());

        return list;
    }
}
