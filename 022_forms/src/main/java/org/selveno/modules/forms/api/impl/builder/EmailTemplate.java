/*
 * Lists the email templates that a module's bundle ships, for use in the form builder. Under a
 * system session it looks up the module's template package by id and reads the bundle entry paths
 * under /templates/email/. Any path containing ".subject." is left out. Errors are logged rather
 * than thrown, so an unknown module or a bundle failure gives an empty or partial set.
 */
package org.selveno.modules.forms.api.impl.builder;

import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

import javax.jcr.RepositoryException;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.forms.api.impl.AbstractResource;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailTemplate extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(EmailTemplate.class);
    private final JCRTemplate jcrTemplate;
    /**
     * Resolves module ids to template packages, giving access to each module's bundle.
     */
    private SelvenoTemplateManagerService templateManagerService;

    /**
     * default constructor
     *
     * @param jcrTemplate
     * @param templateManagerService
     */
    public EmailTemplate(final JCRTemplate jcrTemplate, final SelvenoTemplateManagerService templateManagerService) {
        super(jcrTemplate, logger);
        this.jcrTemplate = jcrTemplate;
        this.templateManagerService = templateManagerService;
    }

    /**
     * Method to get list of email template from module
     *
     * @param moduleName Name of the module
     * @return List of email template
     */
    public Set<String> getListOfEmailTemplate(final String moduleName) throws RepositoryException {

        return jcrTemplate.doExecuteWithSystemSession(new JCRCallback<Set<String>>() {
            @Override
            public Set<String> doInJCR(JCRSessionWrapper session) throws RepositoryException {
                // A TreeSet keeps the returned paths sorted and free of duplicates.
                final Set<String> themes = new TreeSet<String>();
                try {
                    final SelvenoTemplatesPackage templatePackageById = templateManagerService.getTemplatePackageById(moduleName);
                    // A module id the template manager does not know yields an empty set rather
                    // than an error.
                    if (templatePackageById != null) {
                        // An OSGi bundle returns null from getEntryPaths when the folder has no
                        // entries, hence the null check below.
                        final Enumeration en = templatePackageById.getBundle()
                                .getEntryPaths("/templates/email/");
                        if (en != null) {
                            while (en.hasMoreElements()) {
                                final String url = (String) en.nextElement();
                                // Subject templates are dropped, so "welcome.subject.ftl" is
                                // excluded while "welcome.ftl" is kept.
                                if (!url.contains(".subject.")) {
                                    themes.add(url);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure is logged and the set built so far is still returned.
                    logger.error("Error while looking for email template", e);
                }
                return themes;
            }
        });
    }
}
