package org.selveno.modules.formfactory.api.impl.builder;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.formfactory.api.impl.AbstractResource;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.render.RenderService;
import org.selveno.services.render.View;
import org.selveno.services.render.scripting.ScriptResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service to get a list of all available themes for the html rendering of the Form
 */
public class Themes extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(Themes.class);

    private final JCRTemplate jcrTemplate;
    private final Collection<ScriptResolver> scriptResolvers;

    public Themes(JCRTemplate jcrTemplate, RenderService renderService) {
        super(jcrTemplate, logger);
        this.jcrTemplate = jcrTemplate;
        // Script resolvers are read once, at construction.
        this.scriptResolvers = renderService.getScriptResolvers();
    }

    /**
     * Get the list of available themes for the html rendering of a form.
     * The list is built using the views declared for the form node type.
     *
     * @param mainResourceId form uuid to retrieve the site node
     * @return a set of theme name
     */
    public Set<String> getListOfThemes(final String mainResourceId) throws RepositoryException {
        // Runs in a system session, and no permission check is made here.
        return jcrTemplate.doExecuteWithSystemSession(new JCRCallback<Set<String>>() {
            @Override
            public Set<String> doInJCR(JCRSessionWrapper session) throws RepositoryException {
                // TreeSet keeps theme names sorted and without duplicates.
                Set<String> themes = new TreeSet<>();
                JCRSiteNode resolveSite = session.getNodeByIdentifier(mainResourceId).getResolveSite();

                ExtendedNodeType nodeType = NodeTypeRegistry.getInstance().getNodeType("fcnt:form");
                // Views from all resolvers are merged. A view found by several resolvers is kept
                // once, by View ordering.
                Set<View> views = new TreeSet<>();
                for (ScriptResolver scriptResolver: scriptResolvers) {
                    views.addAll(scriptResolver.getViewsSet(nodeType, resolveSite, "html"));
                }

                for (View view: views) {
                    String displayName = view.getDisplayName();
                    if (displayName.startsWith("form.")) {
                        // The leading "form." is removed, then the text after the last dot is cut. For
                        // example, "form.foo.bar" becomes "foo". A name with no further dot is
                        // kept whole.
                        String theme = StringUtils.substringBeforeLast(displayName.substring("form.".length()), ".");
                        // The "angular" view is never offered as a theme.
                        if (!theme.equals("angular")) {
                            themes.add(theme);
                        }
                    }
                }
                return themes;
            }
        });
    }
}
