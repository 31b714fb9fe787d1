package org.selveno.modules.jexperience.migration;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.osgi.BundleResource;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRObservationManager;
import org.selveno.services.content.JCRStoreProvider;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.templates.ModuleVersion;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains migrations. To be called from activator, when JExperience is started.
 */
public class Migrator {

    private static final Logger logger = LoggerFactory.getLogger(Migrator.class);

    /**
     * Content migration runs in both workspaces because each one holds its own copy of the nodes.
     */
    private static final String[] WORKSPACES = new String[] { "default", "live" };

    /**
     * Start migration.
     *
     * @param bundle the bundle in which we will find the migration files to from the "/META-INF/jexperience/migration"
     *               folder
     */
    public static void migrate(Bundle bundle) {
        // Every failure is logged and swallowed, so a migration problem never aborts the caller.
        try {
            // Migrate definitions for modules that are present and active in this Selveno
            for (String moduleId : Arrays.asList("jexperience-banner", "jexperience-components")) {
                // As the log below states, definitions are migrated before content, so the node
                // types already match when properties are moved.
                migrateDefinitions(bundle, moduleId);
            }
            // Migrate content for workspaces
            for (String workspace : WORKSPACES) {
                migrateProperty("wemmix:wemPersonalizationContainer", "wem:fallbackVariant", "wem:controlVariant",
                        "wemmix:hasContentVariants", workspace);
            }
        } catch (Exception e) {
            logger.error("JExperience migration: Failed to perform migration", e);
        }
    }

    private static void migrateDefinitions(Bundle bundle, String moduleId) {
        try {
            // Get old module
            SelvenoTemplatesPackage oldModule = ServicesRegistry.getInstance().getSelvenoTemplateManagerService().getAnyDeployedTemplatePackage(
                    moduleId);
            // If present and active
            if (oldModule != null && oldModule.isActiveVersion() && oldModule.getVersion().compareTo(new ModuleVersion("1.13.0")) < 0) {
                // Only an active deployed version below 1.13.0 gets here, e.g. 1.12.x. Version
                // 1.13.0 and above skip the definition change.
                logger.info(
                        "JExperience migration: Old module {} found in version {}, do migration of definitions before migrating content.",
                        oldModule.getId(), oldModule.getVersion());
                // Get new definitions
                URL definitionUrl = bundle.getResource(
                        "/META-INF/jexperience/migration/1.12-1.13/definitions/" + oldModule.getId() + "-definitions.mig");
                // The file name is built from the module id, e.g.
                // "jexperience-banner-definitions.mig" under the 1.12-1.13 definitions folder.
                BundleResource definitionFile = new BundleResource(definitionUrl, bundle);
                // Change node type definitions
                JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                    // The steps run in order: unregister, undeploy, add the new file, then deploy.
                    // An error here is only logged, so later steps are skipped and content
                    // migration still runs.
                    try {
                        // Store provider of the root node
                        JCRStoreProvider jackRabbitProvider = session.getNode("/").getProvider();
                        // Unregister old definitions
                        NodeTypeRegistry.getInstance().unregisterNodeTypes(oldModule.getId());
                        logger.info("JExperience migration: Old definitions unregistered");
                        // Remove old node type files
                        jackRabbitProvider.undeployDefinitions(oldModule.getId());
                        // Add new node type definitions
                        NodeTypeRegistry.getInstance().addDefinitionsFile(Collections.singletonList(definitionFile), oldModule.getId());
                        // Register new node type
                        jackRabbitProvider.deployDefinitions(oldModule.getId());
                        logger.info("JExperience migration: New definitions registered");
                    } catch (Exception e) {
                        logger.error("JExperience migration: Failed to perform migration", e);
                    }
                    return null;
                });
            }
        } catch (Exception e) {
            logger.error("JExperience migration: Failed to perform migration", e);
        }
    }

    /**
     * This function will remove a property to a node and add a new property to the same node.
     * @param queryType the node type in which the migration should take place.
     * @param propBefore the name of the property which is going to be removed.
     * @param propAfter the name of the new property.
     * @param typeCheck if the new property should be added to a particular instance of the node, set this parameter. To apply the change to all nodes from the query, set this parameter to null.
     * @param workspace the workspace in which the migration takes place.
     */
    private static void migrateProperty(String queryType, String propBefore, String propAfter, String typeCheck, String workspace) throws RepositoryException {
        // Runs with a system session in the given workspace, with no user.
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, workspace, null, session -> {
            try {
                // Turned off so property moves trigger no listeners. It is turned back on in
                // finally even when the query fails. The switch affects all listeners, not just
                // this session.
                JCRObservationManager.setAllEventListenersDisabled(true);
                // Only nodes that still carry the old property match, so nodes already migrated
                // are not picked up again.
                Query query = session.getWorkspace().getQueryManager().createQuery("SELECT * FROM [" + queryType + "] AS perso where perso.[" + propBefore + "] IS NOT NULL", "JCR-SQL2");
                NodeIterator nodes = query.execute().getNodes();
                while (nodes.hasNext()) {
                    // Get node
                    JCRNodeWrapper toBeMigrated = (JCRNodeWrapper) nodes.nextNode();
                    String logInfo = propBefore + " to " + propAfter + " for node: " + toBeMigrated.getPath() + " in workspace: " + workspace;
                    try {
                        // Migrate
                        logger.info("JExperience migration: migrating " + logInfo);
                        // When typeCheck is set, nodes without that type keep the old property and
                        // will match the query again on the next run.
                        if (typeCheck == null || toBeMigrated.isNodeType(typeCheck)) {
                            toBeMigrated.setProperty(propAfter, toBeMigrated.getProperty(propBefore).getValue());
                            toBeMigrated.getProperty(propBefore).remove();
                        }
                        // Each node is saved on its own, and a failing node is logged and skipped
                        // while the loop continues.
                        session.save();
                        logger.info("JExperience migration: migrated " + logInfo);
                    } catch (Exception e) {
                        logger.error("JExperience migration: fail to migrate " + logInfo, e);
                        try {
                            // Drop the pending changes of the failed node so later saves start clean
                            session.refresh(false);
                        } catch (RepositoryException re) {
                            logger.error("JExperience migration: fail to discard pending changes for " + logInfo, re);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("JExperience migration: fail to migrate", e);
            } finally {
                JCRObservationManager.setAllEventListenersDisabled(false);
            }
            return null;
        });
    }

}
