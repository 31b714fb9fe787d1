/*
 * Stand-in of the platform: the render service, as far as the modules ask it for views. A module's view of a node
 * type is a file it ships at <prefix>_<name>/<templateType>/<name>.<view>.<extension> (as fcnt_form/html/
 * form.simple.jsp); the stand-in renders no views itself.
 */
package org.selveno.services.render;

import java.io.IOException;
import java.util.Collection;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.render.scripting.ScriptResolver;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class RenderService {

    private static final RenderService INSTANCE = new RenderService();

    private final ScriptResolver resolver = (nodeType, site, templateType) -> viewsOf(nodeType, templateType);

    public static RenderService getInstance() {
        return INSTANCE;
    }

    public Collection<ScriptResolver> getScriptResolvers() {
        return List.of(resolver);
    }

    /**
     * The views that the started modules ship for the node type (files <prefix>_<name>/<templateType>/<name>.<view>.*
     * in their bundles), each with its module; its text is its file's path in the module.
     */
    public SortedSet<View> getViewsSet(javax.jcr.nodetype.NodeType nodeType, JCRSiteNode site, String templateType) {
        String name = nodeType.getName().substring(nodeType.getName().indexOf(':') + 1);
        SortedSet<View> views = new TreeSet<>();
        SelvenoTemplateManagerService modules = (SelvenoTemplateManagerService) SpringContextSingleton
                .getBean("templateManagerService");
        for (SelvenoTemplatesPackage module : modules.getAvailableTemplatePackages()) {
            Enumeration<URL> files = module.getBundle() == null ? null : module.getBundle()
                    .findEntries(nodeType.getName().replace(':', '_') + "/" + templateType, name + ".*", false);
            while (files != null && files.hasMoreElements()) {
                String path = files.nextElement().getPath();
                String[] parts = path.substring(path.lastIndexOf('/') + 1).split("\\.");
                String key = parts.length > 2 ? parts[1] : "default";
                views.add(new View() {
                    public String getKey() {
                        return key;
                    }

                    public String getDisplayName() {
                        return key;
                    }

                    public SelvenoTemplatesPackage getModule() {
                        return module;
                    }

                    public String toString() {
                        return module.getId() + path;
                    }
                });
            }
        }
        return views;
    }

    private static Set<View> viewsOf(ExtendedNodeType nodeType, String templateType) {
        String name = nodeType.getName().substring(nodeType.getName().indexOf(':') + 1);
        Set<View> views = new TreeSet<>();
        try {
            for (Resource file : new PathMatchingResourcePatternResolver().getResources("classpath*:"
                    + nodeType.getName().replace(':', '_') + "/" + templateType + "/" + name + ".*")) {
                String[] parts = file.getFilename().split("\\.");
                String key = parts.length > 2 ? parts[1] : "default";
                views.add(new View() {
                    public String getKey() {
                        return key;
                    }

                    public String getDisplayName() {
                        return key;
                    }
                });
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return views;
    }
}
