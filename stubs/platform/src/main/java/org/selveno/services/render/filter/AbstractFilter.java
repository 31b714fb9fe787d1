/*
 * Stand-in of the platform: a render filter. prepare runs before the page is rendered (a non-null answer replaces
 * the rendering), execute after it. Filters run in ascending priority and only where their apply-on conditions
 * (comma-separated lists; empty means any) match.
 */
package org.selveno.services.render.filter;

import org.selveno.services.render.RenderService;
import java.util.List;
import java.util.ArrayList;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;

public abstract class AbstractFilter implements RenderFilter {

    private float priority;
    private Set<String> applyOnTemplateTypes = Set.of();
    private Set<String> applyOnModes = Set.of();
    private Set<String> applyOnNodeTypes = Set.of();
    private Set<String> applyOnConfigurations = Set.of();
    private Boolean applyOnMainResource;
    private final List<ExecutionCondition> conditions = new ArrayList<>();

    /** Renders other resources (such as a view of another node) through the render chain. */
    protected RenderService service = new RenderService.Lazy();

    /** A further condition of a filter, on the render and the resource. */
    public interface ExecutionCondition {
        boolean matches(RenderContext renderContext, Resource resource);
    }

    /** The opposite of a condition. */
    public static class NotCondition implements ExecutionCondition {
        private final ExecutionCondition condition;

        public NotCondition(ExecutionCondition condition) {
            this.condition = condition;
        }

        @Override
        public boolean matches(RenderContext renderContext, Resource resource) {
            return !condition.matches(renderContext, resource);
        }
    }

    public void addCondition(ExecutionCondition condition) {
        conditions.add(condition);
    }

    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        return null;
    }

    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain)
            throws Exception {
        return previousOut;
    }

    public boolean areConditionsMatched(RenderContext renderContext, Resource resource) throws RepositoryException {
        if (!applyOnModes.isEmpty() && !applyOnModes.contains(renderContext.getMode())) {
            return false;
        }
        if (!applyOnConfigurations.isEmpty() && !applyOnConfigurations.contains(resource.getContextConfiguration())) {
            return false;
        }
        if (!applyOnTemplateTypes.isEmpty() && !applyOnTemplateTypes.contains(resource.getTemplateType())) {
            return false;
        }
        if (applyOnMainResource != null && applyOnMainResource != (resource == renderContext.getMainResource())) {
            return false;
        }
        for (ExecutionCondition condition : conditions) {
            if (!condition.matches(renderContext, resource)) {
                return false;
            }
        }
        for (String nodeType : applyOnNodeTypes) {
            if (resource.getNode().isNodeType(nodeType)) {
                return true;
            }
        }
        return applyOnNodeTypes.isEmpty();
    }

    public float getPriority() {
        return priority;
    }

    public void setPriority(float priority) {
        this.priority = priority;
    }

    public void setApplyOnModes(String applyOnModes) {
        this.applyOnModes = Set.of(StringUtils.stripAll(StringUtils.split(applyOnModes, ",")));
    }

    public void setApplyOnNodeTypes(String applyOnNodeTypes) {
        this.applyOnNodeTypes = Set.of(StringUtils.stripAll(StringUtils.split(applyOnNodeTypes, ",")));
    }

    public void setApplyOnConfigurations(String applyOnConfigurations) {
        this.applyOnConfigurations = Set.of(StringUtils.stripAll(StringUtils.split(applyOnConfigurations, ",")));
    }

    public void setApplyOnTemplateTypes(String applyOnTemplateTypes) {
        this.applyOnTemplateTypes = Set.of(StringUtils.stripAll(StringUtils.split(applyOnTemplateTypes, ",")));
    }

    /** The platform lists filters with their descriptions; the stand-in has no such list. */
    public void setDescription(String description) {
    }

    /** True: the filter runs on the page's main resource only. */
    public void setApplyOnMainResource(boolean applyOnMainResource) {
        this.applyOnMainResource = applyOnMainResource ? Boolean.TRUE : null;
    }

    /** True: the filter runs on the resources inside the page, not on the main resource. */
    public void setSkipOnMainResource(boolean skipOnMainResource) {
        this.applyOnMainResource = skipOnMainResource ? Boolean.FALSE : null;
    }

    /** Sites have no template set in the stand-in, so this restricts nothing. */
    public void setApplyOnSiteTemplateSets(String applyOnSiteTemplateSets) {
    }
}
