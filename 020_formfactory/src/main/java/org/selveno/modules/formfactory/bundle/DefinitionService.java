/*
 * start keeps its instance in a static field and imports into each workspace that lacks a folder
 * for the current bundle version. The static flush reuses that instance to delete and re-import
 * that folder, and does nothing before start has run. getSnippetsDefinition only reads the version
 * folder's children in live.
 */
package org.selveno.modules.formfactory.bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.RepositoryException;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.selveno.modules.formfactory.model.SnippetsDefinition;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.RenderContext;
import org.springframework.core.io.Resource;

/**
 * The module's form definitions (inputs, validations, actions ...) that the builder lists: read from the module's
 * definitions file into the repository, below the module's folder and version (/modules/form-factory-core/<version>), in
 * both workspaces. flush reads them again, so that changes to the file are seen.
 */
public class DefinitionService {

    private static DefinitionService instance;

    /**
     * Both must be set before start: moduleId names the folder below /modules, and definitions is
     * reopened for each workspace that needs an import.
     */
    private String moduleId;
    private Resource definitions;

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public void setDefinitions(Resource definitions) {
        this.definitions = definitions;
    }

    /** Imports the definitions where they are missing. */
    public void start() throws RepositoryException {
        instance = this;
        load(false);
    }

    /** Replaces the definitions in the repository with the file's. */
    public static void flush() throws RepositoryException {
        if (instance != null) {
            instance.load(true);
        }
    }

    /** The definitions that the module holds for the live workspace: the paths of their nodes. */
    public SnippetsDefinition getSnippetsDefinition(RenderContext renderContext) throws Exception {
        // Only the current version's folder is read, so definitions left under an older version's
        // folder are not listed.
        String version = version();
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session -> {
            List<String> paths = new ArrayList<>();
            String folder = "/modules/" + moduleId + "/" + version;
            if (session.nodeExists(folder)) {
                for (JCRNodeWrapper definition : session.getNode(folder).getNodes()) {
                    paths.add(definition.getPath());
                }
            }
            return new SnippetsDefinition(paths);
        });
    }

    private static String version() {
        Bundle bundle = FrameworkUtil.getBundle(DefinitionService.class);
        // Outside an OSGi container FrameworkUtil finds no bundle, so a fixed version is used.
        return bundle == null ? "1.0.0" : bundle.getVersion().toString();
    }

    private void load(boolean replace) throws RepositoryException {
        String version = version();
        // default is loaded before live, each in its own system session, so a failure in default
        // throws before live is touched.
        for (String workspace : new String[] {"default", "live"}) {
            JCRTemplate.getInstance().doExecuteWithSystemSession(null, workspace, session -> {
                JCRNodeWrapper modules = session.getNode("/").hasNode("modules") ? session.getNode("/modules")
                        : session.getNode("/").addNode("modules", "jnt:folder");
                JCRNodeWrapper module = modules.hasNode(moduleId) ? modules.getNode(moduleId)
                        : modules.addNode(moduleId, "jnt:virtualsite");
                // Without replace, an existing folder is kept as it is and nothing is imported.
                if (module.hasNode(version) && replace) {
                    module.getNode(version).remove();
                }
                if (!module.hasNode(version)) {
                    module.addNode(version, "jnt:folder");
                    // The empty folder is saved before importing, so a failed import must remove
                    // it and save again. A leftover empty folder would make later non-replacing
                    // loads skip the import.
                    session.save();
                    boolean imported = false;
                    try (InputStream in = definitions.getInputStream()) {
                        // New identifiers are made on import, so the same file can go into both
                        // workspaces and be imported again on flush without identifier clashes.
                        session.importXML(module.getPath() + "/" + version, in,
                                ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
                        imported = true;
                    } catch (IOException e) {
                        throw new RepositoryException(e);
                    } finally {
                        if (!imported) {
                            // refresh(false) drops any partly imported, unsaved nodes before the
                            // empty folder is removed.
                            session.refresh(false);
                            module.getNode(version).remove();
                            session.save();
                        }
                    }
                }
                session.save();
                return null;
            });
        }
    }
}
