/*
 * Lists the email template entries a module bundle holds directly under /templates/email/, leaving
 * out any path that contains ".subject.". The lookup runs inside a system-session callback; an
 * unknown module, a missing folder or any exception yields an empty or partial set instead of an
 * error.
 */
package org.selveno.modules.formfactory.api.impl.builder;

import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

import javax.jcr.RepositoryException;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.formfactory.api.impl.AbstractResource;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource exposing services on Form Factory email templates.
 */
public class EmailTemplate extends AbstractResource {

    private final static Logger logger = LoggerFactory.getLogger(EmailTemplate.class);

    private final JCRTemplate jcrTemplate;
    private SelvenoTemplateManagerService templateManagerService;

    public EmailTemplate(JCRTemplate jcrTemplate, SelvenoTemplateManagerService templateManagerService) {
        super(jcrTemplate, logger);
        this.jcrTemplate = jcrTemplate;
        this.templateManagerService = templateManagerService;
    }

    /**
     * Gets the email templates of a module.
     *
     * @param moduleName the id of the module holding the templates
     * @return the paths of the module's email templates, subject templates excluded
     * @throws RepositoryException in case of error jcr side
     */
    public Set<String> getListOfEmailTemplate(final String moduleName) throws RepositoryException {
        // The callback's return value becomes the method's result.
        return jcrTemplate.doExecuteWithSystemSession(new JCRCallback<Set<String>>() {
            @Override
            public Set<String> doInJCR(JCRSessionWrapper session) throws RepositoryException {
                // TreeSet returns the paths sorted as strings and without duplicates.
                Set<String> themes = new TreeSet<String>();

                try {
                    SelvenoTemplatesPackage templatePackageById = templateManagerService.getTemplatePackageById(moduleName);
                    if (templatePackageById != null) {
                        // OSGi getEntryPaths lists direct entries only, not nested ones, and
                        // returns null when the folder has none, hence the null check.
                        Enumeration<String> resources = templatePackageById.getBundle().getEntryPaths("/templates/email/");
                        if (resources != null) {
                            while (resources.hasMoreElements()) {
                                String url = resources.nextElement();
                                // For example an entry ending in welcome.subject.txt is skipped
                                // while welcome.txt is kept.
                                if (!url.contains(".subject.")) {
                                    themes.add(url);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Exceptions are logged and swallowed, so callers get whatever paths were
                    // added before the failure.
                    logger.error("Error while looking for email template", e);
                }

                return themes;
            }
        });

    }
}
