/*
 * Supplies the order in which the manager checks constraints: already submitted, then submission
 * count, then start date, then end date. The first one that fails decides the refusal.
 */
package org.selveno.modules.forms.api.impl.live.submissionconstraints;

import java.util.ArrayList;
import java.util.List;

public class BasicConstraintsList implements SubmissionConstraintListProvider {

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
