/*
 * Serves the admin mutations of the search module through GraphQL. These start indexing jobs for
 * sites, whole repositories or node paths, mark sites as indexable or not, set or clear the search
 * connection id in the settings, and expose function score mutations. Permission checks go through
 * checkAdminPermission. It checks the license first and then a permission on a node, read through
 * the current user's session, so it tests the caller even where later writes use a system session.
 * Site-level actions need "site-admin" on /sites/<key>, while full reindex, connection changes and
 * function scores need "admin" on "/".
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import graphql.annotations.annotationTypes.GraphQLDefaultValue;
import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.jcr.AccessDeniedException;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.graphql.AugmentedSearchException;
import org.selveno.modules.augmentedsearch.indexer.NodeReindexAsyncJob;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.service.models.Site;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.settings.ESSettings;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRTemplate;
import org.json.simple.parser.ParseException;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Augmented Search Admin mutations
 */
@GraphQLName("ASAdminMutations")
@GraphQLDescription("Generic object with admin mutation results")
public class GqlASAdminMutationResult {


    /**
     * Used only in removeSite, to log a failure to delete a site's error node without aborting the
     * removal.
     */
    private transient Logger logger = LoggerFactory.getLogger(GqlASAdminMutationResult.class);

    /**
     * Joined with a site key to form a site path, e.g. "demo" becomes "/sites/demo".
     */
    public static final String SITES = "/sites/";
    public static final String SITE_ADMIN = "site-admin";
    public static final String ADMIN = "admin";

    /**
     * The mutations return the value strings of these constants, such as "Exist already", not the
     * enum names.
     */
    @GraphQLName("Status")
    @GraphQLDescription("Status of the site/dbconnection added successfully to augmented search or already added")
    public enum Status {

        @GraphQLDescription("Successful operation")
        SUCCESSFUL("Successful"),

        @GraphQLDescription("Operation did not change anything as data was already same.")
        EXISTALREADY("Exist already"),

        @GraphQLDescription("Operation did not change anything as data was already same.")
        REMOVEDALREADY("Removed already or never existed.");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Supplies false as the value of the force argument when a caller omits it.
     */
    public static class DefaultForce implements Supplier<Object> {
        @Override
        public Object get() {
            return false;
        }
    }

    /**
     * Checks run in order: a connector must exist, then every given key must match an indexed
     * site's key. Pipelines and index templates are set up next, and jobs are created last. A null
     * list skips the key check, and both null and empty lists lead to one full reindex job.
     */
    @GraphQLField
    @GraphQLName("startIndex")
    @GraphQLDescription("Given a list of sites, trigger bulk indexing. If no sites are provided, triggers a full reindex.")
    public GqlIndexMutationResult startIndex(
            @GraphQLName("siteKeys") @GraphQLDescription("List of siteKeys to index") List<String> siteKeys,
            @GraphQLName("workspace") @GraphQLDescription("Can be LIVE or EDIT or null for both") NodeQueryExtensions.Workspace workspace,
            @GraphQLName("force") @GraphQLDescription("Force start indexation for when job has already been started") @GraphQLDefaultValue(DefaultForce.class) boolean force
    ) throws Exception {
        ESService esService = BundleUtils.getOsgiService(ESService.class, null);
        ESSettingsService esSettingsService = BundleUtils.getOsgiService(ESSettingsService.class, null);
        if (esSettingsService.getAvailableConnectorsNames().isEmpty()) {
            throw new DataFetchingException(new AugmentedSearchException("No connection is configured, you can pick one in Augmented Search Manager"));
        }
        if (siteKeys != null) {
            Collection<Site> sites = esService.getIndexedSites().values();
            for (String siteKey : siteKeys) {

                // The first unknown key aborts the call before any pipeline or template setup.
                if (sites.stream().noneMatch(site -> siteKey.equals(site.getSiteKey()))) {
                    throw new DataFetchingException(new javax.jcr.RepositoryException("Site [" + siteKey + "] is not indexable. You need to add it in augmented search manager to make it indexable"));
                }
            }
        }
        // Set up ingestion pipelines
        esSettingsService.setUpIngestionPipelines();

        // Index templates
        esSettingsService.setUpIndexTemplates();

        // Permission checks happen inside getJobDetailList, so a permission failure surfaces only
        // after pipelines and templates have been set up.
        List<JobDetail> jobDetailList = getJobDetailList(siteKeys, workspace, esService, force);
        return new GqlIndexMutationResult(transformJobDetailsToIndexingJobs(jobDetailList));
    }

    @GraphQLField
    @GraphQLName("startNodeIndex")
    @GraphQLDescription("Given a list of nodes, trigger bulk indexing of those nodes and its descendants.")
    public GqlIndexMutationResult startNodeIndex(
            @GraphQLName("nodePaths") @GraphQLDescription("List of node paths to index") List<String> nodePaths,
            @GraphQLName("workspace") @GraphQLDescription("Can be LIVE or EDIT, or both if not specified") NodeQueryExtensions.Workspace workspace,
            @GraphQLName("inclDescendants") @GraphQLDescription("Re-index descendants (Optional; default=false)") Boolean inclDescendants
    ) throws Exception {
        ESService esService = BundleUtils.getOsgiService(ESService.class, null);
        ESSettingsService esSettingsService = BundleUtils.getOsgiService(ESSettingsService.class, null);
        if (esSettingsService.getAvailableConnectorsNames().isEmpty()) {
            throw new DataFetchingException(new AugmentedSearchException("No connection is configured, you can pick one in Augmented Search Manager"));
        }

        // One job covers all the paths. A null workspace is passed as null, meaning both
        // workspaces, and a null inclDescendants becomes false.
        GqlIndexingJob job = NodeReindexAsyncJob.triggerJob(nodePaths, (workspace == null)? null : workspace.getValue(), (inclDescendants != null && inclDescendants));
        return new GqlIndexMutationResult(Collections.singletonList(job));
    }

    /**
     * With site keys, each key gets its own site-admin check followed by its own reindex job, in
     * list order. With a null or empty list, the caller needs admin on "/" and gets a single full
     * reindex job. Any RepositoryException, including a denied permission, is rethrown as a
     * DataFetchingException.
     */
    private List<JobDetail> getJobDetailList(List<String> siteKeys, NodeQueryExtensions.Workspace workspace, ESService esService, boolean force) {
        List<JobDetail> jobDetailList = new ArrayList<>();
        try {
            String workspaceValue = (workspace == null)? null : workspace.getValue();
            if (siteKeys != null && !siteKeys.isEmpty()) {
                for (String siteKey : siteKeys) {
                    checkAdminPermission(SITES + siteKey, SITE_ADMIN);

                    jobDetailList.add(esService.reIndexUsingJob(siteKey, workspaceValue, force));
                }
            } else {
                // Full re index requires admin permissions
                checkAdminPermission("/", ADMIN);
                jobDetailList.add(esService.fullReIndexUsingJob(workspaceValue, force));
            }
            return jobDetailList;
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    private void checkAdminPermission(final String path, final String permission) throws RepositoryException {
        // The license test comes first, so an unlicensed install is refused whatever the user's
        // permissions.
        if (!ESSettingsService.isAllowedByLicense()) {
            throw new AccessDeniedException("Cannot start Augmented Search service because it's not authorized by your license.");
        }
        // getNode throws a RepositoryException if the path does not exist. A denied permission
        // throws AccessDeniedException whose message is the permission name.
        if (!JCRSessionFactory.getInstance().getCurrentUserSession().getNode(path).hasPermission(permission)) {
            throw new AccessDeniedException(permission);
        }
    }

    @GraphQLField
    @GraphQLName("addSite")
    @GraphQLDescription("Add site to the list of indexed sites")
    public String addSite(
            @GraphQLName("siteKey") @GraphQLNonNull @GraphQLDescription("Site key") String siteKey
    ) {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {

                // An empty key is rejected explicitly because the path would otherwise be
                // "/sites/" rather than a site node.
                if ("".equals(siteKey)) {
                    throw new RepositoryException("Site '" + SITES + "' does not exist. Provide a valid site key.");
                }
                final String path = SITES + siteKey;
                checkAdminPermission(path, SITE_ADMIN);

                JCRNodeWrapper site = session.getNode(path);

                // Make site an Augmented Search indexable site
                if (!site.isNodeType("jmix:augmentedSearchIndexableSite")) {
                    site.addMixin("jmix:augmentedSearchIndexableSite");

                    // Initialize error node on system-site
                    JCRNodeWrapper systemsite = session.getNode("/sites/systemsite");
                    // A single shared error node on the system site is created once. removeSite
                    // deletes it again when no other error nodes remain under /sites.
                    if (!systemsite.hasNode("augmentedSearchErrors")) {
                        systemsite.addNode("augmentedSearchErrors", "jnt:augmentedSearchError");
                    }
                    session.save();

                    return Status.SUCCESSFUL.getValue();
                } else {
                    // Site is already indexable
                    return Status.EXISTALREADY.getValue();
                }

            });
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    @GraphQLField
    @GraphQLName("removeSite")
    @GraphQLDescription("Remove site from the list of indexed sites")
    public String removeSite(
            @GraphQLName("siteKey") @GraphQLNonNull @GraphQLDescription("Site key") String siteKey
    ) {
        // The path and the ESService lookup are prepared outside the callback, which reuses them.
        final String sitePath = SITES + siteKey;
        ESService esService = BundleUtils.getOsgiService(ESService.class, null);
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {

                if ("".equals(siteKey)) {
                    throw new RepositoryException("Site '" + SITES + "' does not exist. Provide a valid site key.");
                }
                checkAdminPermission(sitePath, SITE_ADMIN);

                JCRNodeWrapper site = session.getNode(sitePath);
                if (site.isNodeType("jmix:augmentedSearchIndexableSite")) {

                    // Deleting the site's error node is in its own try block, so a failure is only
                    // logged and the mixin is still removed.
                    try {
                        // Remove errors stored on the site
                        site.refresh(false);
                        if (site.hasNode("augmentedSearchErrors")) {
                            JCRNodeWrapper augmentedSearchErrors = site.getNode("augmentedSearchErrors");
                            augmentedSearchErrors.refresh(false);
                            augmentedSearchErrors.remove();
                            session.save();
                        }
                    } catch (RepositoryException e) {
                        // The removal of the errors should not prevent the removal of the site itself
                        logger.error("Could not remove augmentedSearchErrors node from site {}", siteKey, e);
                    }

                    // The site node is fetched again after the earlier refresh and save, then
                    // refreshed before the mixin is removed.
                    site = session.getNode(sitePath);
                    // Remove site as an Augmented Search indexable site
                    site.refresh(false);
                    site.removeMixin("jmix:augmentedSearchIndexableSite");
                    session.save();

                    // Remove the error node on /sites/systemsite if no other error node is found under /sites
                    QueryManager qm = session.getWorkspace().getQueryManager();
                    // In MessageFormat the doubled single quotes produce one quote, so the query
                    // contains ISDESCENDANTNODE(result, '/sites') and finds every error node under
                    // /sites.
                    Query q = qm.createQuery(MessageFormat.format("SELECT * FROM [jnt:augmentedSearchError] AS result WHERE ISDESCENDANTNODE(result, ''{0}'') ORDER BY result.[jcr:created] ASC", "/sites"), Query.JCR_SQL2);
                    NodeIterator ni = q.execute().getNodes();
                    // The flag stays true only if every result is the system site's own node. For
                    // example, a result list of just "/sites/systemsite/augmentedSearchErrors"
                    // keeps it true, while any other site's error node sets it to false and stops
                    // the loop. An empty result also leaves it true.
                    boolean deleteSystemSiteErrors = true;
                    while (ni.hasNext()) {
                        if (!ni.nextNode().getPath().equals("/sites/systemsite/augmentedSearchErrors")) {
                            deleteSystemSiteErrors = false;
                            break;
                        }
                    }
                    // itemExists guards the empty-result case, where the flag is true but the node
                    // may be absent.
                    if (deleteSystemSiteErrors && session.itemExists("/sites/systemsite/augmentedSearchErrors")) {
                        session.removeItem("/sites/systemsite/augmentedSearchErrors");
                        session.save();
                    }

                    // The search service removal happens last, after the repository changes are
                    // saved. A SchedulerException leaves those saved changes in place and is
                    // rethrown as a DataFetchingException.
                    try {
                        // Remove the site from the search service
                        esService.removeSite(sitePath);
                        return Status.SUCCESSFUL.getValue();
                    } catch (SchedulerException e) {
                        throw new DataFetchingException(e);
                    }
                } else {
                    // Site is not indexable
                    return Status.REMOVEDALREADY.getValue();
                }

            });
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    /**
     * Requires admin on "/" and a connectionId that is a key of the available connectors map.
     * Pipelines and index templates are set up again even when store reports no change.
     */
    @GraphQLField
    @GraphQLName("setDbConnection")
    @GraphQLDescription("Set the database connection to use with Augmented Search (indexation and querying)")
    public String setDbConnection(
            @GraphQLName("connectionId") @GraphQLNonNull @GraphQLDescription("DB connection id") String connectionId
    ) {

        try {
            checkAdminPermission("/", ADMIN);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }

        ESSettingsService esSettingsService = BundleUtils.getOsgiService(ESSettingsService.class, null);
        if (!esSettingsService.getAvailableConnectorsNames().containsKey(connectionId)) {
            throw new DataFetchingException("No such connection exist");
        }

        ESSettings settings = esSettingsService.getSettings();
        settings.setEsConnectionId(connectionId);
        try {
            // A true result from store maps to "Successful" and false maps to "Exist already", and
            // that label is what gets returned.
            String connectionName = (esSettingsService.store(settings)) ? Status.SUCCESSFUL.getValue() : Status.EXISTALREADY.getValue();
            esSettingsService.setUpIngestionPipelines();
            esSettingsService.setUpIndexTemplates();
            return connectionName;
        } catch (ParseException | RepositoryException | ESNotConnectedException | IOException | ESNotConfiguredException e) {
            throw new DataFetchingException(e);
        }
    }

    /**
     * Requires admin on "/" and refuses while any site is still indexed. It then stores a null
     * connection id and, unlike setDbConnection, sets up no pipelines or templates.
     */
    @GraphQLField
    @GraphQLName("clearDbConnection")
    @GraphQLDescription("Clear the database connection to use with Augmented Search (indexation and querying)")
    public String clearDbConnection(
    ) {

        try {
            checkAdminPermission("/", ADMIN);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }

        ESService esService = BundleUtils.getOsgiService(ESService.class, null);
        if (!esService.getIndexedSites().isEmpty()) {
            throw new DataFetchingException("Please remove all site from Augmented Search before clearing connection");
        }

        ESSettingsService esSettingsService = BundleUtils.getOsgiService(ESSettingsService.class, null);
        ESSettings settings = esSettingsService.getSettings();
        settings.setEsConnectionId(null);

        try {
            return (esSettingsService.store(settings)) ? Status.SUCCESSFUL.getValue() : Status.EXISTALREADY.getValue();
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    /**
     * This is the only permission check guarding the function score mutations, because the
     * returned object performs none itself.
     */
    @GraphQLField
    @GraphQLName("functionScore")
    @GraphQLDescription("Function score mutations")
    public GqlASAdminFunctionScoreMutations functionScore() {
        try {
            checkAdminPermission("/", ADMIN);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
        return new GqlASAdminFunctionScoreMutations();
    }

    /**
     * Each job becomes a STARTED GqlIndexingJob named after the job. The project label is the
     * job's "siteKey" data entry, or "all sites" when that entry is missing, as for a full reindex
     * job.
     */
    private List<GqlIndexingJob> transformJobDetailsToIndexingJobs(List<JobDetail> jobDetails) {
        List<GqlIndexingJob> indexingJobs = new ArrayList<>();

        jobDetails.forEach(jobDetail -> {
            JobDataMap jobDataMap = jobDetail.getJobDataMap();
            GqlProjectInfo info = new GqlProjectInfo((jobDataMap.get("siteKey") != null) ? jobDataMap.get("siteKey").toString() : "all sites");
            indexingJobs.add(new GqlIndexingJob(jobDetail.getName(), info, GqlIndexingJob.JobStatus.STARTED));
        });

        return indexingJobs;
    }
}
