/*
 * Serves a Spring Web Flow admin screen that creates, edits, deletes, runs and inspects remote
 * publication configurations, each stored as a JCR node under one container node at the repository
 * root. The write and execute actions call verifyPermission first. They then work in the caller's
 * session, in a system session opened as the current user, or in a system session on the live
 * workspace with no user, each through a JCRTemplate callback. toDataObject maps a configuration
 * node to a RemotePublication bean, optionally adding schedule details and the latest execution
 * result, and loadHistory pages through the same result nodes newest first. Publication,
 * comparison, journal regeneration and node recreation are handed to the injected services' async
 * methods, and outcomes reach the user as MessageContext messages keyed by message codes.
 */
package org.selveno.modules.remotepublish.webflow;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFormatException;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.query.Row;
import javax.jcr.version.VersionException;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.ISO8601;
import org.selveno.bin.Render;
import org.selveno.commons.encryption.EncryptionUtils;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.remotepublish.JournalService;
import org.selveno.modules.remotepublish.PrepareReplayException;
import org.selveno.modules.remotepublish.RemotePublicationService;
import org.selveno.modules.remotepublish.RemotePublishUtils;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.QueryManagerWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.query.QueryWrapper;
import org.selveno.services.render.RenderContext;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.quartz.CronExpression;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.context.MessageSource;
import org.springframework.webflow.context.ExternalContext;
import org.springframework.webflow.core.collection.MutableAttributeMap;

/**
 * Remote publication flow handler.
 */
public class RemotePublicationFlowHandler implements Serializable {

    /**
     * Node type of each stored configuration; getRemotePublications skips children of the
     * container that are not of this type, and getHistoryNodeToDelete stops climbing at a node of
     * this type.
     */
    private static final String REMOTE_PUBLICATION_NODE_TYPE_NAME = "jnt:remotePublication";
    /**
     * Type given to the container node when create has to add it on first use.
     */
    private static final String REMOTE_PUBLICATIONS_NODE_TYPE_NAME = "jnt:remotePublications";
    private static final String REMOTE_PUBLICATIONS_NODE_NAME = "remotePublications";
    /**
     * Absolute path of the container, a direct child of the repository root built from the node
     * name above.
     */
    private static final String REMOTE_PUBLICATIONS_NODE_PATH = "/"
            + REMOTE_PUBLICATIONS_NODE_NAME;
    private static final Logger logger = LoggerFactory
            .getLogger(RemotePublicationFlowHandler.class);
    private static final long serialVersionUID = 6401297201820436328L;
    /**
     * Parses the month/day/year strings of the clearHistory date range; clearHistory applies it in
     * UTC, so each bound is midnight UTC of the given day.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormat
            .forPattern("MM/dd/yyyy");
    /**
     * The three collaborators are transient, so they are not carried along when the handler is
     * serialized.
     */
    @Autowired
    private transient MessageSource messageSource;
    @Autowired
    private transient RemotePublicationService remotePublicationService;
    @Autowired
    private transient JournalService journalService;

    /**
     * Returns false only when the connection test is requested and fails, with the error message
     * already added by validateConnection; otherwise it stores the new configuration, adds success
     * messages and returns true. Repository errors propagate to the caller.
     */
    public boolean create(final RemotePublication rpData,
            RenderContext renderContext, final MessageContext messageContext)
            throws ItemNotFoundException, RepositoryException {

        // Checked before any repository access; a user without the admin permission gets an
        // AccessDeniedException and nothing is read or written.
        verifyPermission(renderContext);
        JCRSessionWrapper currentSession = renderContext.getMainResource()
                .getNode().getSession();

        // Plain concatenation with no separator added, used only in the log line and the message
        // arguments.
        final String url = rpData.getRemoteUrl() + rpData.getRemotePath();

        // The callback's Boolean becomes the method result, so every return inside it decides what
        // the flow sees.
        return JCRTemplate.getInstance()
                .doExecuteWithSystemSessionAsUser(currentSession.getUser(),
                        currentSession.getWorkspace().getName(),
                        currentSession.getLocale(), new JCRCallback<Boolean>() {

                            @Override
                            public Boolean doInJCR(JCRSessionWrapper session)
                                    throws RepositoryException {
                                logger.info(
                                        "Creating remote publication {} to {}",
                                        rpData.getName(), url);

                                // The node value may be an absolute path (starts with '/') or an
                                // identifier: initRemotePublication sets an identifier, while
                                // toDataObject sets a path. The value must be non-empty, since
                                // charAt(0) is read first.
                                JCRNodeWrapper sourceNode = rpData.getNode()
                                        .charAt(0) == '/' ? session.getNode(rpData
                                        .getNode()) : session
                                        .getNodeByIdentifier(rpData.getNode());

                                // Validation runs before anything is added, so a failed test
                                // leaves the repository untouched.
                                if (rpData.isTestSettings()
                                        && !validateConnection(sourceNode,
                                                rpData,
                                                rpData.getRemotePassword(),
                                                messageContext)) {
                                    return false;
                                }

                                JCRNodeWrapper rpRoot;
                                // The container is created lazily; when it is new, it is persisted
                                // by the same save as the configuration below.
                                if (session.nodeExists(REMOTE_PUBLICATIONS_NODE_PATH)) {
                                    rpRoot = session
                                            .getNode(REMOTE_PUBLICATIONS_NODE_PATH);
                                } else {
                                    rpRoot = session
                                            .getNode("/")
                                            .addNode(
                                                    REMOTE_PUBLICATIONS_NODE_NAME,
                                                    REMOTE_PUBLICATIONS_NODE_TYPE_NAME);
                                }

                                // The user-entered name is turned into a node name of at most 256
                                // characters, then made unique among the container's children, so
                                // two configurations with the same display name do not clash.
                                String name = JCRContentUtils
                                        .findAvailableNodeName(
                                                rpRoot,
                                                JCRContentUtils
                                                        .generateNodeName(
                                                                rpData.getName(),
                                                                256));
                                JCRNodeWrapper rpNode = rpRoot.addNode(name,
                                        REMOTE_PUBLICATION_NODE_TYPE_NAME);
                                // Stored as a reference to the source node; toDataObject reads it
                                // back as the target's path, while getRemotePublications and
                                // update compare its string form with an identifier.
                                rpNode.setProperty("node", sourceNode);
                                rpNode.setProperty("remoteUrl",
                                        rpData.getRemoteUrl());
                                rpNode.setProperty("remotePath",
                                        rpData.getRemotePath());
                                rpNode.setProperty("remoteUser",
                                        rpData.getRemoteUser());
                                // Only the encrypted form is stored; update decrypts it with
                                // passwordBaseDecrypt when it needs the plain password to test a
                                // connection.
                                rpNode.setProperty(
                                        "remotePassword",
                                        EncryptionUtils
                                                .passwordBaseEncrypt(rpData
                                                        .getRemotePassword()));
                                // An empty or missing schedule leaves the property unset, and
                                // toDataObject then skips all cron handling.
                                if (StringUtils.isNotEmpty(rpData.getSchedule())) {
                                    rpNode.setProperty("schedule",
                                            rpData.getSchedule());
                                }
                                // One save persists the container (if new), the configuration node
                                // and all its properties together.
                                session.save();
                                // The bean takes the actual unique node name, so the message and
                                // the rest of the flow show the name that was stored.
                                rpData.setName(name);
                                // Creation reports success with the same message code that update
                                // uses.
                                messageContext
                                        .addMessage(new MessageBuilder()
                                                .info()
                                                .code(
                                                        "label.remotepublish.update.success")
                                                .args(new Object[] {
                                                        rpData.getName(), url })
                                                .build());

                                // Boolean.TRUE.equals treats a null flag like false; the
                                // replacement is scheduled only after the save has succeeded, and
                                // is keyed by the stored node name.
                                if (Boolean.TRUE.equals(rpData
                                        .getRegenerateJournal())) {
                                    remotePublicationService
                                            .replaceJournalAsync(name);
                                    messageContext
                                            .addMessage(new MessageBuilder()
                                                    .info()
                                                    .code(
                                                            "label.remotepublish.journal-regeneration.scheduled")
                                                    .args(new Object[] {
                                                            rpData.getName(),
                                                            url }).build());
                                }
                                return true;
                            }
                        });
    }

    /**
     * Removes the configuration node identified by selectedId and adds a success message. An
     * unknown identifier makes getNodeByIdentifier throw ItemNotFoundException, which propagates.
     */
    public void delete(final String selectedId, RenderContext renderContext,
            final MessageContext messageContext) throws ItemNotFoundException,
            RepositoryException {

        verifyPermission(renderContext);
        JCRSessionWrapper currentSession = renderContext.getMainResource()
                .getNode().getSession();

        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(
                currentSession.getUser(),
                currentSession.getWorkspace().getName(),
                currentSession.getLocale(), new JCRCallback<Void>() {
                    @Override
                    public Void doInJCR(JCRSessionWrapper session)
                            throws RepositoryException {
                        JCRNodeWrapper rpNode = session
                                .getNodeByIdentifier(selectedId);

                        // With loadSchedule false, toDataObject never touches the formatter or
                        // locale, so passing null for both is allowed; the model is read before
                        // removal only for the log and message.
                        RemotePublication model = toDataObject(rpNode, null,
                                null, false);

                        String url = model.getRemoteUrl()
                                + model.getRemotePath();
                        logger.info("Removing remote publication {} to {}",
                                model.getName(), url);
                        // Removing the node removes its whole subtree, including any execution
                        // results stored beneath it, and the save persists that.
                        rpNode.remove();
                        rpNode.getSession().save();

                        messageContext
                                .addMessage(new MessageBuilder()
                                        .info()
                                        .code(
                                                "label.remotepublish.delete.success")
                                        .args(new Object[] { model.getName(),
                                                url }).build());
                        return null;
                    }
                });
    }

    /**
     * Looks up the configuration in the caller's own session and starts the publication
     * asynchronously, so the success message means the run was started, not that it finished.
     */
    public void execute(String selectedId, RenderContext renderContext,
            MessageContext messageContext) throws ItemNotFoundException,
            RepositoryException {
        verifyPermission(renderContext);
        JCRNodeWrapper rpNode = renderContext.getMainResource().getNode()
                .getSession().getNodeByIdentifier(selectedId);
        RemotePublication model = toDataObject(rpNode, null, null, false);
        String url = model.getRemoteUrl() + model.getRemotePath();

        logger.info("Executing remote publication {} to {}", model.getName(),
                url);
        // Only failures while starting the run are turned into user messages here; a failed node
        // lookup or permission check propagates instead.
        try {
            remotePublicationService.executeRemotePublicationAsync(rpNode);
            messageContext.addMessage(new MessageBuilder().info()
                    .code("label.remotepublish.execute.success")
                    .args(new Object[] { model.getName(), url }).build());
        } catch (Exception e) {
            handleException(e, messageContext, model.getName(), url);
        }
    }

    /**
     * Maps an exception to one error message. A PrepareReplayException yields the code
     * "failure.prepare." followed by its error type's enum name (type X gives
     * "failure.prepare.X"), with its details as the only argument. Any other exception yields the
     * general failure code with the exception message. Both cases are logged at error level.
     */
    private void handleException(Exception e, MessageContext messageContext,
            String rpName, String url) {
        MessageBuilder messageBuilder;
        if (e instanceof PrepareReplayException) {
            logger.error(e.getMessage(), e);
            PrepareReplayException prepareReplayException = (PrepareReplayException) e;
            messageBuilder = new MessageBuilder()
                    .error()
                    .code(
                            "failure.prepare."
                                    + prepareReplayException.getErrorType()
                                            .name())
                    .arg(prepareReplayException.getDetails());
        } else {
            logger.error("Error occurred during the execution of the remote publication "
                    + rpName + " to " + url + ". Cause: " + e.getMessage(), e);
            messageBuilder = new MessageBuilder()
                    .error()
                    .code("failure.remotepublish.general")
                    .args(new Object[] { e.getMessage() });
        }
        messageContext.addMessage(messageBuilder.build());
    }

    /**
     * Deletes execution result nodes below the configuration. With type "range", the optional from
     * and to bounds restrict the results by their date property; any other type deletes every
     * result. Parse errors in the bounds and repository errors propagate.
     */
    public void clearHistory(final RemotePublication rp, final String type,
            final String from, final String to, RenderContext renderContext)
            throws Exception {

        verifyPermission(renderContext);
        JCRSessionWrapper currentSession = renderContext.getMainResource()
                .getNode().getSession();

        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(
                currentSession.getUser(),
                currentSession.getWorkspace().getName(),
                currentSession.getLocale(), new JCRCallback<Void>() {
                    @Override
                    public Void doInJCR(JCRSessionWrapper session)
                            throws RepositoryException {
                        JCRNodeWrapper node = session.getNodeByIdentifier(rp
                                .getId());

                        // JCR-SQL2 query over all result nodes in the configuration's subtree; the
                        // range conditions below are appended to it.
                        String query = "select * from [jnt:remotePublicationExecutionResults] where isdescendantnode('"
                                + node.getPath() + "')";
                        if ("range".equals(type)) {
                            if (StringUtils.isNotEmpty(to)) {
                                // The upper bound is moved one day forward so the whole "to" day
                                // is kept: for day D, midnight UTC of D plus one day gives
                                // midnight of D+1, and <= then matches every result dated on D.
                                query += " and [date]<='"
                                        + ISO8601.format(FORMATTER
                                                .withZone(DateTimeZone.UTC)
                                                .parseDateTime(to)
                                                .plusDays(1)
                                                .toGregorianCalendar()) + "'";
                            }
                            if (StringUtils.isNotEmpty(from)) {
                                // The lower bound is midnight UTC of the "from" day, inclusive.
                                query += " and [date]>='"
                                        + ISO8601.format(FORMATTER
                                                .withZone(DateTimeZone.UTC)
                                                .parseDateTime(from)
                                                .toGregorianCalendar()) + "'";
                            }
                        }
                        QueryWrapper q = session.getWorkspace()
                                .getQueryManager().createQuery(query, "JCR-SQL2");
                        NodeIterator ni = q.execute().getNodes();
                        // Each match is removed through getHistoryNodeToDelete, which may hand
                        // back an enclosing folder, so folders emptied by the deletion are removed
                        // too.
                        while (ni.hasNext()) {
                            JCRNodeWrapper next = (JCRNodeWrapper) ni.next();
                            getHistoryNodeToDelete(next).remove();
                        }
                        // A single save at the end persists all removals at once.
                        session.save();
                        return null;
                    }
                });
    }

    /**
     * Decides what to remove so that no empty folder is left behind. It counts the siblings of the
     * same kind under the parent: results if the node is a result, folders otherwise. If the node
     * is the only one and the parent is not the configuration node, the method recurses on the
     * parent. Example: result R is alone in folder F, F is the only folder in G, and G's parent is
     * the configuration node; the call on R returns G. The configuration node itself is never
     * returned.
     */
    private JCRNodeWrapper getHistoryNodeToDelete(JCRNodeWrapper nodeToDelete)
            throws RepositoryException {

        int numberOfNodesUnderParent = JCRContentUtils.getNodes(
                nodeToDelete.getParent(),
                nodeToDelete.isNodeType("jnt:remotePublicationExecutionResults") ? "jnt:remotePublicationExecutionResults"
                        : "jnt:remotePublicationExecutionFolder").size();

        if (numberOfNodesUnderParent == 1
                && !nodeToDelete.getParent().isNodeType(
                        REMOTE_PUBLICATION_NODE_TYPE_NAME)) {
            return getHistoryNodeToDelete(nodeToDelete.getParent());
        }

        return nodeToDelete;
    }

    /**
     * Starts an asynchronous comparison for configuration rpId. With the scope "subTree", it first
     * resolves the chosen path in the live workspace to an identifier and sends that one
     * identifier; with any other scope, it sends null. A null scope throws inside the try and is
     * reported as a general failure.
     */
    public void compare(NodeSelection nodeSelection, String rpId,
            RenderContext renderContext, MessageContext messageContext)
            throws ItemNotFoundException, RepositoryException {

        // Outside the try block, so a missing permission propagates as AccessDeniedException
        // instead of becoming a message.
        verifyPermission(renderContext);
        try {
            JCRSessionWrapper currentSession = renderContext.getMainResource()
                    .getNode().getSession();

            RemotePublication rp = toDataObject(
                    currentSession.getNodeByIdentifier(rpId), null, null, false);

            String selectedId = null;
            if (nodeSelection.getComparisonScope().equals("subTree")) {
                // Plain string prefix check: the path must start with the configured source path
                // (a path here, because toDataObject stores it that way) or with the system site
                // path.
                boolean pathValid = StringUtils.isNotEmpty(nodeSelection
                        .getPath())
                        && (nodeSelection.getPath().startsWith(rp.getNode()) || nodeSelection
                                .getPath().startsWith(
                                        JCRContentUtils.getSystemSitePath()));
                if (pathValid) {
                    // The lookup runs in the live workspace, and an existence check returns null
                    // rather than throwing for a path that is not there.
                    selectedId = JCRTemplate
                            .getInstance()
                            .doExecuteWithSystemSessionAsUser(null,
                                    "live",
                                    null,
                                    new JCRCallback<String>() {

                                        @Override
                                        public String doInJCR(
                                                JCRSessionWrapper session)
                                                throws RepositoryException {
                                            return session
                                                    .nodeExists(nodeSelection
                                                            .getPath()) ? session
                                                    .getNode(nodeSelection.getPath())
                                                    .getIdentifier() : null;

                                        }
                                    });
                }
                // Both an invalid prefix and a path missing from live end here with the
                // invalidPath message, and no comparison is started.
                if (selectedId == null) {
                    messageContext.addMessage(new MessageBuilder()
                            .error()
                            .code("label.remotepublish.invalidPath")
                            .args(new Object[] { rp.getNode() }).build());
                    return;
                }
            }

            // The service receives either a one-element list with the chosen node or null for the
            // whole scope.
            remotePublicationService.executeComparisonAsync(rpId,
                    selectedId != null ? Collections
                            .singletonList(selectedId) : null);

            messageContext.addMessage(new MessageBuilder().info()
                    .code("label.remotepublish.compare.success").build());
        } catch (Exception e) {
            logger.error("Failure comparing nodes", e);

            messageContext.addMessage(new MessageBuilder()
                    .error()
                    .code("failure.remotepublish.general")
                    .args(new Object[] { e.getMessage() }).build());
        }
    }

    /**
     * Recreates journal entries for the given node identifiers for this one configuration,
     * asynchronously. Permission failures propagate; every other failure, including a null
     * identifier array, is logged and shown as the general failure message.
     */
    public void forceRemotePublication(final String rpId,
            final String[] selectedIdentifiers, RenderContext renderContext,
            final MessageContext messageContext) throws AccessDeniedException {

        verifyPermission(renderContext);
        try {
            JCRSessionWrapper currentSession = renderContext.getMainResource()
                    .getNode().getSession();

            // Read in the caller's session; only the stored node name is used afterwards, to
            // address the journal by configuration.
            final RemotePublication rp = toDataObject(
                    currentSession.getNodeByIdentifier(rpId), null, null, false);
            JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null,
                    "live", null, new JCRCallback<Void>() {
                        @Override
                        public Void doInJCR(JCRSessionWrapper session)
                                throws RepositoryException {
                            try {
                                // The two true flags take the positions that recreate fills with
                                // the selection's include-subpages and save-and-restore-UGC
                                // choices.
                                journalService.deleteAndRecreateNodesAsync(
                                        Arrays.asList(selectedIdentifiers),
                                        Collections.singleton(rp.getName()),
                                        true, true);
                                messageContext
                                        .addMessage(
                                                new MessageBuilder()
                                                        .info()
                                                        .code(
                                                                "label.remotepublish.force.remotepublication.done")
                                                        .args(new Object[] { rp.getName() })
                                                        .build());
                                return null;
                            } catch (SchedulerException | IOException e) {
                                throw new SelvenoRuntimeException(e);
                            }
                        }
                    });

        } catch (Exception e) {
            logger.error("Failure forcing journal nodes recreation", e);

            messageContext.addMessage(new MessageBuilder()
                    .error()
                    .code("failure.remotepublish.general")
                    .args(new Object[] { e.getMessage() }).build());
        }
    }

    /**
     * Full date and full time style in the user's UI locale; a new instance is built on each call.
     */
    private DateFormat getDateTimeFormatter(RenderContext renderContext) {
        return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
                renderContext.getUILocale());
    }

    /**
     * Lists the configurations readable in the caller's session, in the container's child order,
     * or an empty list when the container does not exist yet. No permission check is made here.
     */
    public List<RemotePublication> getRemotePublications(
            RenderContext renderContext, boolean forCurrentSiteOnly)
            throws RepositoryException {
        List<RemotePublication> publications = new LinkedList<RemotePublication>();
        DateFormat dateTimeFormatter = getDateTimeFormatter(renderContext);
        Locale locale = renderContext.getUILocale();
        JCRSessionWrapper session = renderContext.getMainResource().getNode()
                .getSession();
        if (session.nodeExists(REMOTE_PUBLICATIONS_NODE_PATH)) {
            JCRNodeIteratorWrapper iterator = session.getNode(
                    REMOTE_PUBLICATIONS_NODE_PATH).getNodes();
            while (iterator.hasNext()) {
                JCRNodeWrapper rpNode = iterator.nextNode();
                if (!rpNode.isNodeType(REMOTE_PUBLICATION_NODE_TYPE_NAME)) {
                    continue;
                }
                // The raw node property string, which holds the referenced identifier, must equal
                // the current site's identifier exactly, so a configuration whose source is a page
                // below the site node is left out of the site-only list.
                if (forCurrentSiteOnly
                        && !StringUtils.equals(renderContext.getSite()
                                .getIdentifier(),
                                rpNode.getPropertyAsString("node"))) {
                    continue;
                }
                RemotePublication rp = toDataObject(rpNode,
                        dateTimeFormatter, locale, true);
                if (rp != null) {
                    publications.add(rp);
                }
            }
        }

        return publications;
    }

    /**
     * Error handler for the flow. A missing node (ItemNotFoundException) gives the mandatoryField
     * message with the rpId request parameter as argument; any other exception gives the general
     * failure message.
     */
    public void handleError(Exception exception, MutableAttributeMap flowScope,
            ExternalContext externalContext, MessageContext messageContext) {

        if (exception instanceof ItemNotFoundException) {
            String selectedId = externalContext.getRequestParameterMap().get(
                    "rpId");
            // The stack trace is included in the warning only when debug logging is enabled;
            // otherwise just the identifier is logged.
            if (logger.isDebugEnabled()) {
                logger.warn(
                        "Unable to find the remote publication node for the ID "
                                + selectedId, exception);
            } else {
                logger.warn(
                        "Unable to find the remote publication node for the ID {}",
                        selectedId);
            }
            messageContext.addMessage(new MessageBuilder()
                    .error()
                    .code("failure.remotepublish.mandatoryField")
                    .args(new Object[] { selectedId }).build());
        } else {
            logger.error(
                    "Error occurred during processing of remote publication related operation. Cause: "
                            + exception.getMessage(), exception);
            // Unlike the other handlers, this passes exception.toString(), so the argument
            // includes the exception's class name along with its message.
            messageContext
                    .addMessage(new MessageBuilder()
                            .error()
                            .code("failure.remotepublish.general")
                            .args(new Object[] { exception.toString() })
                            .build());
        }
    }

    /**
     * Builds the empty bean for the creation form. The node field holds the site's identifier,
     * which create resolves with getNodeByIdentifier because it does not start with '/'. The
     * journal regeneration flag starts as false, so create does not schedule it unless the user
     * sets it.
     */
    public RemotePublication initRemotePublication(JCRSiteNode site)
            throws RepositoryException {
        RemotePublication rp = new RemotePublication();
        rp.setNode(site.getIdentifier());
        rp.setRemoteSiteKey(site.getName());
        rp.setRegenerateJournal(false);
        return rp;
    }

    /**
     * Reads one configuration in the caller's session with schedule and last-execution details; an
     * unknown identifier throws ItemNotFoundException.
     */
    public RemotePublication loadRemotePublication(String selectedId,
            RenderContext renderContext) throws ItemNotFoundException,
            RepositoryException {
        JCRNodeWrapper rpNode = renderContext.getMainResource().getNode()
                .getSession().getNodeByIdentifier(selectedId);

        DateFormat dateTimeFormatter = getDateTimeFormatter(renderContext);
        return toDataObject(rpNode, dateTimeFormatter,
                renderContext.getUILocale(), true);
    }

    /**
     * Always returns a bean. Basic fields are filled first; with loadSchedule set, schedule data
     * and the latest execution are added. A repository or cron parsing error is logged and the
     * bean is returned with only the fields set before the failure. When loadSchedule is true,
     * dateTimeFormatter must be non-null, since it is used to format dates.
     */
    private RemotePublication toDataObject(JCRNodeWrapper rpNode,
            DateFormat dateTimeFormatter, Locale locale, boolean loadSchedule) {
        RemotePublication rp = null;
        try {
            rp = new RemotePublication();
            rp.setId(rpNode.getIdentifier());
            rp.setName(rpNode.getName());
            // Stores the path of the referenced node, not the identifier, which is why compare and
            // recreate can test path prefixes against it.
            rp.setNode(rpNode.getProperty("node").getNode().getPath());
            rp.setRemoteUrl(rpNode.getPropertyAsString("remoteUrl"));
            rp.setRemotePath(rpNode.getPropertyAsString("remotePath"));
            if (loadSchedule) {
                rp.setSchedule(rpNode.getPropertyAsString("schedule"));
                if (StringUtils.isNotEmpty(rp.getSchedule())) {
                    // The stored expression is read twice: once by ConversionUtils for the derived
                    // forms, and once by the Quartz CronExpression parser for the next fire time.
                    rp.setScheduleJavaScript(ConversionUtils
                            .convertScheduleToCronFormat(rp.getSchedule()));

                    // An invalid expression throws ParseException, which skips the remaining
                    // schedule fields and the last-execution lookup. A valid one can still have no
                    // future fire time, in which case Quartz returns null and the formatted value
                    // stays unset.
                    rp.setNextExecution(new CronExpression(rp.getSchedule())
                            .getNextValidTimeAfter(new Date()));
                    if (rp.getNextExecution() != null) {
                        rp.setNextExecutionFormatted(dateTimeFormatter
                                .format(rp.getNextExecution()));
                    }
                    rp.setScheduleDescription(ConversionUtils.describeSchedule(
                            rp.getSchedule(), locale));
                }

                // Newest result first under the configuration's subtree, with the path escaped by
                // sqlEncode for the bracketed literal; with the limit of 1 below, only the latest
                // execution is fetched.
                String q = "select * from [jnt:remotePublicationExecutionResults] as sel where isdescendantnode(sel,['"
                        + JCRContentUtils.sqlEncode(rpNode.getPath())
                        + "']) order by date desc";

                QueryManagerWrapper queryManager = rpNode.getSession()
                        .getWorkspace().getQueryManager();
                QueryWrapper query = queryManager.createQuery(q, "JCR-SQL2");
                query.setLimit(1);
                NodeIterator nodes = query.execute().getNodes();
                if (nodes.hasNext()) {
                    JCRNodeWrapper lastExecutionNode = (JCRNodeWrapper) nodes
                            .nextNode();
                    // The date property is read as a Calendar and formatted in the UI locale; the
                    // status is copied as a plain string.
                    Calendar lastExecution = lastExecutionNode.getProperty(
                            "date").getDate();
                    rp.setLastExecution(lastExecution.getTime());
                    rp.setLastExecutionFormatted(dateTimeFormatter
                            .format(lastExecution.getTime()));

                    rp.setLastExecutionResult(lastExecutionNode.getProperty(
                            "status").getString());
                }
            }
        } catch (RepositoryException e) {
            logger.error("Error reading remote publication configuration from node "
                    + rpNode.getPath(), e);
        } catch (ParseException e) {
            logger.error(
                    "Unable to parse cron expression for the scheduling of the remote publication from node "
                            + rpNode.getPath(), e);
        }
        return rp;
    }

    /**
     * Fills rp with the total number of execution results and one page of them, newest first.
     * pageSize and page are numeric strings; empty values keep the bean's current settings, and
     * non-numeric values throw NumberFormatException.
     */
    public void loadHistory(RemotePublication rp, String pageSize,
            String page, RenderContext renderContext) throws RepositoryException {
        JCRNodeWrapper rpNode = renderContext.getMainResource().getNode()
                .getSession().getNodeByIdentifier(rp.getId());

        String q = "select * from [jnt:remotePublicationExecutionResults] as sel where isdescendantnode(sel,['"
                + JCRContentUtils.sqlEncode(rpNode.getPath()) + "']) order by date desc";
        QueryManagerWrapper queryManager = rpNode.getSession().getWorkspace()
                .getQueryManager();
        // Created here but executed only after limit and offset are set below.
        QueryWrapper query = queryManager.createQuery(q, "JCR-SQL2");

        // A separate count query over the same subtree; its single result row carries the total in
        // the rep:count column.
        Row row = queryManager
                .createQuery(
                        "SELECT count AS [rep:count()] FROM [jnt:remotePublicationExecutionResults] as sel where isdescendantnode(sel,['"
                                + JCRContentUtils.sqlEncode(rpNode.getPath()) + "'])",
                        "JCR-SQL2").execute().getRows().nextRow();
        long totalCount = row.getValue("rep:count").getLong();

        rp.setExecutionsCount(totalCount);

        JSONParser parser = new JSONParser();
        List<RemotePublicationExecution> l = new ArrayList<RemotePublicationExecution>();
        int count = 0;
        DateFormat dateTimeFormatter = getDateTimeFormatter(renderContext);

        if (StringUtils.isNotEmpty(pageSize)) {
            rp.setExecutionsPageSize(Integer.parseInt(pageSize));
        }
        if (StringUtils.isNotEmpty(page)) {
            rp.setExecutionsPage(Integer.parseInt(page));
        }
        // Zero-based page. Example: 25 results, size 10, page 2 gives offset 20 and returns five
        // rows, while page 3 gives offset 30 ≥ 25 and falls back to page 0. With no results at
        // all, offset 0 ≥ 0 also resets to page 0.
        int offset = rp.getExecutionsPageSize() * rp.getExecutionsPage();
        if (offset >= totalCount) {
            rp.setExecutionsPage(0);
            offset = 0;
        }
        query.setLimit(rp.getExecutionsPageSize());
        query.setOffset(offset);
        NodeIterator nodes = query.execute().getNodes();
        while (nodes.hasNext()) {
            JCRNodeWrapper node = (JCRNodeWrapper) nodes.next();
            RemotePublicationExecution execution = new RemotePublicationExecution();
            execution.setRpId(rp.getId());
            // Ids count up from 0 within the returned page; they are not repository identifiers.
            execution.setId(count++);
            execution.setDate(node.getProperty("date").getDate().getTime());
            execution.setDateFormatted(dateTimeFormatter.format(node
                    .getProperty("date").getDate().getTime()));
            execution
                    .setOperationType(node.getProperty("operationType").getString());
            execution.setScheduled(node.getProperty("scheduled").getBoolean());
            execution.setStatus(node.getProperty("status").getString());
            execution.setUser(node.getProperty("user").getString());
            if (node.hasProperty("details")) {
                String details = node.getProperty("details").getString();
                // Only text that looks like JSON is parsed, and only a JSON object is kept as the
                // response. An array parses but is dropped, and a parse error is logged while the
                // execution is still listed without a response.
                if (details.startsWith("[") || details.startsWith("{")) {

                    try {
                        Object parsed = parser.parse(details);
                        if (parsed instanceof JSONObject) {
                            execution.setResponse((JSONObject) parsed);
                        }
                    } catch (org.json.simple.parser.ParseException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
            l.add(execution);
        }

        rp.setExecutions(l);
    }

    /**
     * Applies the edited fields to the existing configuration node, renaming it if the name
     * changed, and saves only when something actually differs. Returns false only when the
     * requested connection test fails; otherwise it adds a success message, even when nothing
     * changed, and returns true.
     */
    public boolean update(final RemotePublication rpData,
            RenderContext renderContext, final MessageContext messageContext)
            throws ItemNotFoundException, RepositoryException {

        verifyPermission(renderContext);
        final String url = rpData.getRemoteUrl() + rpData.getRemotePath();
        logger.info("Updating remote publication {} to {}", rpData.getName(),
                url);

        JCRSessionWrapper currentSession = renderContext.getMainResource()
                .getNode().getSession();

        return JCRTemplate.getInstance()
                .doExecuteWithSystemSessionAsUser(currentSession.getUser(),
                        currentSession.getWorkspace().getName(),
                        currentSession.getLocale(), new JCRCallback<Boolean>() {

                            @Override
                            public Boolean doInJCR(JCRSessionWrapper session)
                                    throws RepositoryException {
                                JCRNodeWrapper sourceNode = rpData.getNode()
                                        .charAt(0) == '/' ? session.getNode(rpData
                                        .getNode()) : session
                                        .getNodeByIdentifier(rpData.getNode());

                                JCRNodeWrapper rpNode = session
                                        .getNodeByIdentifier(rpData.getId());

                                // An empty submitted password means "keep the stored one": the
                                // stored encrypted value is reused, so the connection test below
                                // can still decrypt it into the plain password.
                                boolean hasNewPassword = StringUtils
                                        .isNotEmpty(rpData.getRemotePassword());
                                String password = hasNewPassword ? EncryptionUtils
                                        .passwordBaseEncrypt(rpData
                                                .getRemotePassword())
                                        : rpNode.getPropertyAsString("remotePassword");

                                if (rpData.isTestSettings()
                                        && !validateConnection(
                                                sourceNode,
                                                rpData,
                                                EncryptionUtils
                                                        .passwordBaseDecrypt(password),
                                                messageContext)) {
                                    return false;
                                }

                                boolean changed = false;

                                // Expects the container created by create; if it is absent,
                                // getNode throws and nothing is changed.
                                JCRNodeWrapper rpRoot = session
                                        .getNode(REMOTE_PUBLICATIONS_NODE_PATH);
                                String name = rpData.getName();
                                // create wrote the unique node name back into the bean, so an
                                // untouched name equals the node name and no rename happens. A new
                                // name is made unique among siblings before renaming, exactly as
                                // in create.
                                if (!rpNode.getName().equals(rpData.getName())) {
                                    name = JCRContentUtils
                                            .findAvailableNodeName(
                                                    rpRoot,
                                                    JCRContentUtils
                                                            .generateNodeName(
                                                                    name, 256));
                                    rpNode.rename(name);
                                    changed = true;
                                }

                                // Compares the stored reference string with the identifier of the
                                // submitted source, which may have been given as a path or as an
                                // identifier.
                                if (!rpNode.hasProperty("node")
                                        || !rpNode.getPropertyAsString("node")
                                                .equals(
                                                        sourceNode
                                                                .getIdentifier())) {
                                    rpNode.setProperty("node", sourceNode);
                                    changed = true;
                                }

                                // The update call comes before || so it runs every time; with the
                                // operands swapped, short-circuiting would skip the remaining
                                // property updates once changed became true.
                                changed = updateProperty(rpNode, "remoteUrl",
                                        rpData.getRemoteUrl())
                                        || changed;

                                changed = updateProperty(rpNode, "remotePath",
                                        rpData.getRemotePath())
                                        || changed;

                                changed = updateProperty(rpNode, "remoteUser",
                                        rpData.getRemoteUser())
                                        || changed;

                                // The password property is written only when a new password was
                                // entered, so the stored encrypted value is never replaced by
                                // itself.
                                if (hasNewPassword) {
                                    changed = updateProperty(rpNode,
                                            "remotePassword", password)
                                            || changed;
                                }

                                changed = updateProperty(rpNode, "schedule",
                                        rpData.getSchedule())
                                        || changed;

                                // The bean takes the new name only after the save succeeds; with
                                // no change, the session is left unsaved.
                                if (changed) {
                                    session.save();
                                    rpData.setName(name);
                                }

                                messageContext
                                        .addMessage(new MessageBuilder()
                                                .info()
                                                .code(
                                                        "label.remotepublish.update.success")
                                                .args(new Object[] {
                                                        rpData.getName(), url })
                                                .build());
                                return true;
                            }

                        });
    }

    /**
     * Writes the property only when the stored string differs, and reports whether a write
     * happened. StringUtils.equals is null-safe, so a null value and a null stored string count as
     * equal and nothing is written.
     */
    private boolean updateProperty(JCRNodeWrapper node, String propertyName,
            String newValue) throws ValueFormatException, VersionException,
            LockException, ConstraintViolationException, RepositoryException {
        if (!StringUtils.equals(node.getPropertyAsString(propertyName),
                newValue)) {
            node.setProperty(propertyName, newValue);
            return true;
        }
        return false;
    }

    /**
     * Tests the settings with a prepare call against the remote server and returns true on
     * success. Any exception is logged, turned into a user message by handleException, and yields
     * false, so callers only need to check the result.
     */
    private boolean validateConnection(JCRNodeWrapper sourceNode,
            RemotePublication rp, String password,
            MessageContext messageContext) {

        logger.info(
                "Validating remote publication connection settings using target URL: {}",
                rp.getRemoteUrl());
        try {
            new URL(rp.getRemoteUrl()); // check that URL is valid
            // The target is remoteUrl, then the render servlet path, then "/live/", then the
            // default language of the source node's site, then remotePath; the language therefore
            // comes from the source site, not from the request.
            String lang = sourceNode.getResolveSite().getDefaultLanguage();
            String targetUrl = rp.getRemoteUrl() + Render.getRenderServletPath()
                    + "/live/" + lang + rp.getRemotePath();

            // The password passed in must be plain text: create passes the entered one and update
            // the decrypted one.
            String auth = remotePublicationService.configureCredentials(
                    rp.getRemoteUser(), password);
            remotePublicationService.executePrepare(sourceNode, targetUrl,
                    auth, true, rp.getName());
            logger.info(
                    "Remote publication connection to URL {} validated successfully",
                    rp.getRemoteUrl());
            return true;
        } catch (Exception e) {
            logger.warn(
                    "Validation failed for Remote publication connection to URL "
                            + rp.getRemoteUrl(), e);

            handleException(e, messageContext, rp.getName(), rp.getRemoteUrl()
                    + rp.getRemotePath());

            return false;
        }
    }

    /**
     * Throws AccessDeniedException with a message localized in the UI locale when the current user
     * lacks the remote publication admin permission; returns normally otherwise.
     */
    public void verifyPermission(RenderContext renderContext)
            throws AccessDeniedException {
        if (!RemotePublishUtils
                .hasRemotePublicationAdminPermission(renderContext)) {
            throw new AccessDeniedException(messageSource.getMessage(
                    "failure.remotepublish.permission", null,
                    renderContext.getUILocale()));
        }
    }

    /**
     * Recreates the journal entries of one selected node for this configuration, using the
     * selection's flags for subpages and UGC. The path must lie under the configured source path
     * or the system site path and must exist in the live workspace; otherwise only the invalidPath
     * message is added.
     */
    public void recreate(final NodeSelection nodeSelection, String rpId,
            RenderContext renderContext, final MessageContext messageContext)
            throws RepositoryException {
        verifyPermission(renderContext);
        try {
            // Loaded with full details in the caller's session; an unknown rpId throws here and is
            // reported through the outer catch.
            final RemotePublication rp = loadRemotePublication(rpId,
                    renderContext);
            JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null,
                    "live", null, new JCRCallback<Void>() {
                        @Override
                        public Void doInJCR(JCRSessionWrapper session)
                                throws RepositoryException {
                            // Unlike compare, an empty path is not rejected first; a null path
                            // throws and ends up as the general failure message.
                            if ((!nodeSelection.getPath().startsWith(
                                    rp.getNode())
                                    && !nodeSelection.getPath().startsWith(
                                            JCRContentUtils.getSystemSitePath()))
                                    || !session
                                            .nodeExists(nodeSelection.getPath())) {
                                messageContext
                                        .addMessage(new MessageBuilder()
                                                .error()
                                                .code(
                                                        "label.remotepublish.invalidPath")
                                                .args(new Object[] { rp
                                                        .getNode() }).build());
                            } else {
                                try {
                                    // Only the one identifier resolved from the path is passed,
                                    // wrapped in a singleton set, and the set of configuration
                                    // names contains just this configuration.
                                    journalService
                                            .deleteAndRecreateNodesAsync(
                                                    Collections.singleton(session
                                                            .getNode(
                                                                    nodeSelection
                                                                            .getPath())
                                                            .getIdentifier()),
                                                    Collections.singleton(rp
                                                            .getName()),
                                                    nodeSelection
                                                            .isIncludeSubPages(),
                                                    nodeSelection
                                                            .isSaveAndRestoreUGC());
                                    messageContext
                                            .addMessage(new MessageBuilder()
                                                    .info()
                                                    .code(
                                                            "label.remotepublish.recreate.done")
                                                    .args(new Object[] {
                                                            nodeSelection
                                                                    .getPath(),
                                                            rp.getName() })
                                                    .build());
                                } catch (SchedulerException | IOException e) {
                                    // Wrapped because the callback may only throw
                                    // RepositoryException; the outer catch logs it and adds the
                                    // general failure message.
                                    throw new SelvenoRuntimeException(e);
                                }
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            // Permission failures happen before the try and propagate, while every other failure
            // here becomes the general message with the exception text.
            logger.error("Failure recreating journal nodes", e);

            messageContext.addMessage(new MessageBuilder()
                    .error()
                    .code("failure.remotepublish.general")
                    .args(new Object[] { e.getMessage() }).build());
        }
    }

}
