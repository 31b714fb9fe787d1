package org.selveno.modules.formfactory.api.impl.builder;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.formfactory.api.impl.AbstractResource;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.sites.SelvenoSite;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the site's installed modules that build on forms-core.
 */
public class FFModules extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(FFModules.class);
    private final JCRTemplate jcrTemplate;
    private SelvenoTemplateManagerService templateManagerService;

    /**
     * default constructor
     * @param jcrTemplate The jcr api
     * @param templateManagerService The selveno template service api
     */
    public FFModules(final JCRTemplate jcrTemplate, final SelvenoTemplateManagerService templateManagerService) {
        super(jcrTemplate, logger);
        this.jcrTemplate = jcrTemplate;
        this.templateManagerService = templateManagerService;
    }

    /**
     * Method to retrieve dependant modules from the site id
     * @param siteId The identifier of the site
     * @return The list of name
     * @throws RepositoryException
     */
    public List<String> getDependantModuleNames(final String siteId) throws RepositoryException {
        // Uses a system session, so the caller's own read rights do not limit what is found.
        return jcrTemplate.doExecuteWithSystemSession(new JCRCallback<List<String>>() {
            @Override
            public List<String> doInJCR(JCRSessionWrapper session) throws RepositoryException {
                final List<String> modules = new ArrayList<>();
                // siteId must identify a site node; any other node makes this cast fail.
                final SelvenoSite site = (SelvenoSite) session.getNodeByIdentifier(siteId);
                final List<String> installedModules = site.getInstalledModules();
                for (String installedModule : installedModules) {
                    final SelvenoTemplatesPackage templatePackageById = templateManagerService.getTemplatePackageById(installedModule);
                    // Installed modules without a registered package are skipped.
                    if (templatePackageById != null) {
                        // Only direct dependencies are checked. A module that reaches forms-core
                        // only through another module is not listed.
                        for (SelvenoTemplatesPackage dependency : templatePackageById.getDependencies()) {
                            if (dependency.getId().equals("forms-core")) {
                                modules.add(templatePackageById.getId());
                            }
                        }
                    }
                }
                return modules;
            }
        });
    }



}
