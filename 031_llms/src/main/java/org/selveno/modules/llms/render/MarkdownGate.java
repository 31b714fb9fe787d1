package org.selveno.modules.llms.render;

import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.TemplateNotFoundException;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.services.render.filter.RenderFilter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * Opens the {@code md} template type to the renders started by the module and to them alone;
 * any other request for that type is answered as if no such view existed.
 */
@Component(service = RenderFilter.class)
public class MarkdownGate extends AbstractFilter {

    @Activate
    public MarkdownGate() {
        setPriority(-10);
        setApplyOnTemplateTypes(NativeMarkdown.TEMPLATE_TYPE);
        setDescription("Answers the Markdown views of the llms module only to the module itself.");
    }

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        // Only NativeMarkdown.render sets this attribute. A direct request is answered as a
        // missing view rather than a forbidden one, which does not reveal that md views exist.
        if (renderContext.getRequest().getAttribute(NativeMarkdown.STARTED_BY_MODULE) == null) {
            throw new TemplateNotFoundException("No view of type " + NativeMarkdown.TEMPLATE_TYPE + " at this address");
        }
        // Null lets the chain go on to render the view.
        return null;
    }
}
