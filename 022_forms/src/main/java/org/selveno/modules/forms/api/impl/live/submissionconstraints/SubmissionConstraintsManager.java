/*
 * Runs the submission constraints in list order and, when all pass, records the submission so that
 * later checks can refuse repeats or overflow. canSubmit returns the reply of the first failing
 * constraint. On success it raises the form's counter in a root-user system session, then either
 * gives a guest a marker cookie or adds the form to a signed-in user's remembered list.
 * removeUsers schedules a background job for the display's referenced form, run at the end of the
 * request.
 */
package org.selveno.modules.forms.api.impl.live.submissionconstraints;

import java.util.Arrays;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.commons.id.uuid.UUID;
import org.selveno.modules.forms.jobs.RemoveRememberedFormJob;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.settings.SettingsBean;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class SubmissionConstraintsManager {
    /**
     * Fixed at construction from the provider; its order sets which refusal a caller sees when
     * several constraints fail at once.
     */
    protected List<SubmissionConstraint> constraints;

    public SubmissionConstraintsManager(SubmissionConstraintListProvider listProvider) {
        constraints = listProvider.getList();
    }

    /**
     * Evaluate the submission constraints and then update data if all submissions constraints pass and updateIfAllConstraintsOK is true
     * @return null if all constraints pass, and a valid Response otherwise
     */
    public Response canSubmit(HttpServletRequest request, JCRSessionWrapper session, JCRNodeWrapper form, JCRNodeWrapper formDisplay, boolean updateIfAllConstraintsOK) throws RepositoryException {
        // Evaluate the submission constraints
        for (SubmissionConstraint constraint : constraints) {
            // Stops at the first failing constraint, so the later ones are not evaluated.
            if (constraint.evaluateConstraint(request, session, form)) {
                return constraint.getResponse(form, formDisplay, request);
            }
        }
        // With the flag false, nothing is recorded and the call is only a check.
        if (updateIfAllConstraintsOK) {
            updateNumberOfSubmissions(form.getIdentifier());
            // For a guest the result is a 200 response rather than null, carrying a cookie named
            // after the form identifier that UserSubmittedForm later looks for.
            if (session.getUser().getName().equals("guest")) {
                // Guest is an anonymous user, we'll save the identifier as a cookie
                return Response.status(Response.Status.OK).cookie(new NewCookie(form.getIdentifier(), "formsubmitted")).build();
            } else {
                updateUserOnSubmit(session, form);
            }
        }
        return null;
    }

    /**
     * Adds the form identifier to the user node's rememberedForms property, adding the mixin first
     * if the node lacks it; only forms with rememberUser set are recorded.
     */
    public void updateUserOnSubmit(JCRSessionWrapper session,JCRNodeWrapper form) throws RepositoryException {
        if (form.isNodeType("fcmix:submissionConstraints")) {
            if (form.hasProperty("rememberUser") && form.getProperty("rememberUser").getBoolean()) {
                // Store the form identifier in the connected user's remembered forms array.
                JCRNodeWrapper userNode = session.getUserNode();
                if (!userNode.isNodeType("fcmix:formsRemembered")) {
                    userNode.addMixin("fcmix:formsRemembered");
                }
                String[] rememberedForms = userNode.hasProperty("rememberedForms") ? userNode.getPropertyAsString("rememberedForms").split("\\s"): new String[]{};
                String id = form.getIdentifier();
                // Duplicates are skipped, so a repeat does not grow the list or save again; e.g.
                // [a, b] plus c becomes [a, b, c], which is written back as one multi-value
                // property.
                if (!contains(rememberedForms,id)) {
                    rememberedForms = Arrays.copyOf(rememberedForms, rememberedForms.length+1);
                    rememberedForms[rememberedForms.length-1] = id;
                    userNode.setProperty("rememberedForms", rememberedForms);
                    session.save();
                }
            }
        }
    }

    /**
     * Raises numOfSubmissions in a system session for the root user in the live workspace, apart
     * from the submitter's own session; returns true only when a new count was written.
     */
    public boolean updateNumberOfSubmissions(final String formId) throws RepositoryException {
        return JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(SelvenoUserManagerService.getInstance().lookupRootUser().getSelvenoUser(), "live", SettingsBean.getInstance().getDefaultLocale(), new JCRCallback<Boolean>() {
            @Override
            public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {
                JCRNodeWrapper form = session.getNodeByIdentifier(formId);
                if (form.isNodeType("fcmix:submissionConstraints")) {
                    if (form.hasProperty("maxSubmissions")) {
                        int max = (int) form.getProperty("maxSubmissions").getValue().getLong();
                        int num = form.hasProperty("numOfSubmissions")?(int) form.getProperty("numOfSubmissions").getValue().getLong():0;
                        // The limit is checked again here; at the maximum nothing is written, and
                        // with no maxSubmissions property no count is kept at all.
                        if (num >= max) {
                            return false;
                        } else {
                            // e.g. max 3 with count 2 stores 3 and saves, after which
                            // MaxSubmissionsReached refuses further submissions.
                            form.setProperty("numOfSubmissions", num + 1);
                            session.save();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    public static void removeUsers(JCRNodeWrapper formDisplay, SchedulerService schedulerService) throws SchedulerException, RepositoryException {
        JobDetail selvenoJob = BackgroundJob.createSelvenoJob("Remove form id from users once the form is unpublished", RemoveRememberedFormJob.class);
        // A random suffix keeps each scheduled job name unique within its group.
        selvenoJob.setName("RemoveRememberedFormJob"+ UUID.randomUUID().toString());
        selvenoJob.setGroup("FFSubmissionConstraints");
        JobDataMap jobDataMap = selvenoJob.getJobDataMap();
        // The job receives the identifier held in the display node's referenceForm property, not
        // the display node's own identifier.
        jobDataMap.put("formId", formDisplay.getProperty("referenceForm").getValue().getString());
        schedulerService.scheduleJobAtEndOfRequest(selvenoJob);
    }

    private boolean contains(String[] array, String target) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i].equals(target)) {
                return true;
            }
        }
        return false;
    }
}
