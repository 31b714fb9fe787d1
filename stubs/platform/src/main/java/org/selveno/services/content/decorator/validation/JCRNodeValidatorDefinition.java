/*
 * Stand-in of the platform: a module's validators, a Spring bean of its context whose property "validators" maps
 * node types to JCRNodeValidator classes. Before a session saves, each saved node of a mapped type is checked by
 * its validator (JCRNodeValidation): a violation refuses the save.
 */
package org.selveno.services.content.decorator.validation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.templates.SelvenoModuleAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class JCRNodeValidatorDefinition implements InitializingBean, DisposableBean, SelvenoModuleAware {

    static final List<JCRNodeValidatorDefinition> DEFINITIONS = new CopyOnWriteArrayList<>();

    Map<String, Class<? extends JCRNodeValidator>> validators;
    SelvenoTemplatesPackage module;

    public void setValidators(Map<String, Class<? extends JCRNodeValidator>> validators) {
        this.validators = validators;
    }

    @Override
    public void setSelvenoModule(SelvenoTemplatesPackage selvenoTemplatesPackage) {
        this.module = selvenoTemplatesPackage;
    }

    @Override
    public void afterPropertiesSet() {
        DEFINITIONS.add(this);
    }

    @Override
    public void destroy() {
        DEFINITIONS.remove(this);
    }

    /**
     * Validates the nodes that the session is about to save (session is the platform's, repositorySession the
     * repository's under it); Bean Validation is loaded only when a module maps validators.
     */
    public static void validate(JCRSessionWrapper session, Session repositorySession) throws RepositoryException {
        if (!DEFINITIONS.isEmpty()) {
            JCRNodeValidation.validate(session, repositorySession);
        }
    }
}
