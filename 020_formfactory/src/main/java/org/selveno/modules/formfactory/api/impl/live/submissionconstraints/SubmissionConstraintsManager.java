package org.selveno.modules.formfactory.api.impl.live.submissionconstraints;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.commons.id.uuid.UUID;
import org.selveno.modules.formfactory.jobs.RemoveRememberedFormJob;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

/**
 * This class handles the checking of submission constraints and displaying an error message close to the form with
 * the error
 */
public class SubmissionConstraintsManager {

    /**
     * Read once from the provider in the constructor, so later changes to the provider are not
     * seen.
     */
    protected List<SubmissionConstraint> constraints;

    public SubmissionConstraintsManager(SubmissionConstraintListProvider listProvider){
        constraints = listProvider.getList();
    }

    /**
     * Goes through  the list of constraints and returns the response for the first constraint given as a parameter that is broken
     * If there's no error, it returns null or an 'OK' response if there is a cookie.
     * Also updates the number of submissions for the form if all the conditions check out as OK
     * @param updateIfAllConstraintsOK The method will update the number of submissions
     */
    public Response canSubmit(HttpServletRequest request, JCRSessionWrapper session, JCRNodeWrapper form, JCRNodeWrapper formDisplay, final boolean updateIfAllConstraintsOK) throws RepositoryException {
        // Only the first broken constraint's response is returned.
        for (SubmissionConstraint constraint: constraints){
            if (constraint.evaluateConstraint(request, session, form))
                return constraint.getResponse(form, formDisplay, request);
        }
        // now we can save the form id in the user infos so they can't submit again the same form
        if (updateIfAllConstraintsOK) {
            // The counter is incremented before the guest/user split, for every accepted
            // submission.
            updateNumberOfSubmissions(form.getIdentifier());
            // check if user is guest - we handle differently for guests
            if (session.getUser().getName().equals("guest")) {
                // Guests are remembered by a cookie named after the form identifier, which
                // UserSubmittedForm looks for. Only guests get an OK response; everyone else gets
                // null.
                return Response.status(Response.Status.OK).cookie(new NewCookie(form.getIdentifier(), "formsubmitted")).build();
            } else
            {
                updateUserOnSubmit(session, form);
            }
        }
        return null;
    }

    public void updateUserOnSubmit(JCRSessionWrapper session, JCRNodeWrapper form) throws RepositoryException {
        if (form.isNodeType("fcmix:submissionConstraints") && form.hasProperty("rememberUser") &&
                form.getProperty("rememberUser").getBoolean()) {
            JCRNodeWrapper userNode = session.getUserNode();

            // The mixin is added before rememberedForms is written, so the node can take that
            // property.
            if (!userNode.isNodeType("fcmix:formsRemembered"))
                userNode.addMixin("fcmix:formsRemembered");

            // Stored IDs are read back by splitting the property string on whitespace.
            String[] s = userNode.hasProperty("rememberedForms") ? userNode.getPropertyAsString("rememberedForms").split("\\s") : new String[]{};
            String id = form.getIdentifier();

            // Appends and saves only if the ID is absent, so repeat calls do not add duplicates.
            if (!contains(s, id)) {
                String[] a = Arrays.copyOf(s, s.length + 1);
                a[s.length] = id;
                userNode.setProperty("rememberedForms", a);
                session.save();
            }
        }
    }

    public boolean updateNumberOfSubmissions(final String formId) throws RepositoryException {
        // Runs as root in a live system session, so the count is updated regardless of the
        // submitter's rights.
        return JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(SelvenoUserManagerService.getInstance().lookupRootUser().getSelvenoUser(),
                "live", Locale.ENGLISH, new JCRCallback<Boolean>() {
                    @Override
                    public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {
                        JCRNodeWrapper form = session.getNodeByIdentifier(formId);
                        //increments number of submissions
                        if (form.isNodeType("fcmix:submissionConstraints")) {
                            if (form.hasProperty("maxSubmissions")) {
                                int max = (int) form.getProperty("maxSubmissions").getValue().getLong();
                                int num = form.hasProperty("numOfSubmissions") ? (int) form.getProperty("numOfSubmissions").getValue().getLong() : 0;
                                // Returns false without incrementing when the limit is reached.
                                // With maxSubmissions 0 nothing is counted, since 0 >= 0.
                                if (num >= max) {
                                    return false;
                                }
                                form.setProperty("numOfSubmissions", num + 1);
                                session.save();
                                return true;
                            }
                        }
                        return false;
                    }
                });
    }

    public static void removeUsers(JCRNodeWrapper formDisplay, SchedulerService schedulerService) throws SchedulerException, RepositoryException {
        JobDetail selvenoJob = BackgroundJob.createSelvenoJob("Remove form id from users once the form is unpublished", RemoveRememberedFormJob.class);
        // A random suffix keeps job names unique when several removals are scheduled.
        selvenoJob.setName("RemoveRememberedFormJob" + UUID.randomUUID().toString());
        selvenoJob.setGroup("FFSubmissionConstraints");

        JobDataMap jobDataMap = selvenoJob.getJobDataMap();
        // The job receives the referenced form's ID, not the display's ID.
        jobDataMap.put("formId", formDisplay.getProperty("referenceForm").getValue().getString());

        schedulerService.scheduleJobAtEndOfRequest(selvenoJob);
    }

    /**
     * Linear search for an exact, case-sensitive match.
     */
    private boolean contains(String[] array, String str) {
        for (int i = 0; i < array.length; ++i)
            if (array[i].equals(str))
                return true;
        return false;
    }
}
