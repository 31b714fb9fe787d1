/*
 * Stand-in of the platform: renders a resource through the render filters (the modules' Spring filter beans and
 * RenderFilter OSGi services, as the host gathers them) around a view. A module's view of a node type and template type is a script on
 * the class path, <type folder>/<template type>/<type local name>.groovy (jnt_page/md/page.groovy; for a view other
 * than default, <type local name>.<view>.groovy), run with
 * request, response, renderContext and currentNode; without one, an "html" render gets the host's plain page and
 * any other template type is not found. The resource being rendered is the request attribute currentResource, and
 * each render has its own map of module values, the request attribute moduleMap.
 * The modules also ask it for the views of a node type: files that a module ships at
 * <prefix>_<name>/<templateType>/<name>.<view>.<extension> (as fcnt_form/html/form.simple.jsp).
 */
package org.selveno.services.render;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;
import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.services.render.filter.RenderFilter;
import org.selveno.services.render.scripting.ScriptResolver;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.utils.ScriptEngineUtils;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class RenderService {

    private static RenderService instance;

    private final List<? extends RenderFilter> filters;
    private final PlainPage plainPage;
    private final ScriptEngineUtils scripts = new ScriptEngineUtils();
    private final ScriptResolver resolver = (nodeType, site, templateType) -> viewsOf(nodeType, templateType);

    public RenderService(List<? extends RenderFilter> filters, PlainPage plainPage) {
        this.filters = filters;
        this.plainPage = plainPage;
        instance = this;
    }

    private RenderService() {
        this.filters = List.of();
        this.plainPage = null;
    }

    /** The render service of filters made before the host's: hands each render to the host's. */
    public static class Lazy extends RenderService {

        public Lazy() {
            super();
        }

        @Override
        public String render(Resource resource, RenderContext renderContext) throws RenderException {
            return getInstance().render(resource, renderContext);
        }
    }

    /** The host's page of a node with no html view; it shows the request attributes set since attributesBefore. */
    public interface PlainPage {
        String render(RenderContext renderContext, Resource resource, Set<String> attributesBefore) throws Exception;
    }

    public static RenderService getInstance() {
        return instance;
    }

    public String render(Resource resource, RenderContext renderContext) throws RenderException {
        Object outer = renderContext.getRequest().getAttribute("currentResource");
        renderContext.getRequest().setAttribute("currentResource", resource);
        Object outerModuleMap = renderContext.getRequest().getAttribute("moduleMap");
        renderContext.getRequest().setAttribute("moduleMap", new HashMap<String, Object>());
        Set<String> attributes = new HashSet<>(Collections.list(renderContext.getRequest().getAttributeNames()));
        try {
            return new RenderChain(filters, (context, page) -> view(context, page, attributes))
                    .doFilter(renderContext, resource);
        } catch (RenderException e) {
            throw e;
        } catch (Exception e) {
            throw new RenderException(e);
        } finally {
            renderContext.getRequest().setAttribute("currentResource", outer);
            renderContext.getRequest().setAttribute("moduleMap", outerModuleMap);
        }
    }

    private String view(RenderContext renderContext, Resource resource, Set<String> attributes) throws Exception {
        JCRNodeWrapper node = resource.getNode();
        URL script = script(node.getPrimaryNodeType(), resource.getTemplateType(), resource.getTemplate());
        for (NodeType type : node.getMixinNodeTypes()) {
            script = script != null ? script : script(type, resource.getTemplateType(), resource.getTemplate());
        }
        if (script == null) {
            if ("html".equals(resource.getTemplateType())) {
                return plainPage.render(renderContext, resource, attributes);
            }
            throw new TemplateNotFoundException("No view of type " + resource.getTemplateType() + " for " + node.getPath());
        }
        ScriptEngine engine = scripts.scriptEngine("groovy");
        Bindings bindings = engine.createBindings();
        bindings.put("request", renderContext.getRequest());
        bindings.put("response", renderContext.getResponse());
        bindings.put("renderContext", renderContext);
        bindings.put("currentNode", node);
        try (Reader reader = new InputStreamReader(script.openStream(), StandardCharsets.UTF_8)) {
            return String.valueOf(engine.eval(reader, bindings));
        }
    }

    /** The view of the type or of its supertypes, or null; a view other than default is <type local name>.<view>.groovy. */
    private static URL script(NodeType type, String templateType, String template) throws RepositoryException {
        List<NodeType> types = new ArrayList<>(List.of(type));
        types.addAll(List.of(type.getSupertypes()));
        String view = template == null || "default".equals(template) ? "" : "." + template;
        for (NodeType candidate : types) {
            String name = candidate.getName();
            URL script = RenderService.class.getClassLoader().getResource(name.replace(':', '_') + "/" + templateType
                    + "/" + name.substring(name.indexOf(':') + 1) + view + ".groovy");
            if (script != null) {
                return script;
            }
        }
        return null;
    }

    /** The template of a resource: the stand-in has no template nodes, so the resource's template name. */
    public Template resolveTemplate(Resource resource, RenderContext renderContext) throws RepositoryException {
        return new Template(resource.getTemplate(), resource.getNode().getIdentifier(), null, resource.getTemplate());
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
                .getBean("selvenoTemplateManagerService");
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
            for (org.springframework.core.io.Resource file : new PathMatchingResourcePatternResolver().getResources("classpath*:"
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
