/*
 * Resolves server-side experiences in already rendered HTML and trims tracking events to match. It
 * finds every jx:ssrExperience block with SSRRenderer, resolves them all through the experience
 * service, and has the renderer write the chosen variants. It then drops request events that
 * target experiences which were not displayed. The experience service must be injected through the
 * setter before execute runs.
 */
package org.selveno.modules.jexperience.filters.ssr;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.unomi.api.Event;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.modules.jexperience.api.experiences.ExperienceService;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSRContentExperienceResolverFilter extends AbstractFilter {

    public static final Logger logger = LoggerFactory.getLogger(org.selveno.modules.jexperience.filters.ssr.SSRContentExperienceResolverFilter.class);
    private ExperienceService experienceService;

    @Override
    public String execute(final String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        // Node ids in the markup are looked up through the main resource's session.
        SSRRenderer ssrRenderer = new SSRRenderer(previousOut,
                renderContext.getMainResource().getNode().getSession(), experienceService);
        List<SSRExperience> ssrExperiences = ssrRenderer.lookupAllExperiences();
        // Pages with no experience tag pass through unchanged, with no service call.
        if (ssrExperiences.isEmpty()) {
            return previousOut;
        }
        // Keyed by the tag's id attribute; nested experiences are included here, and a repeated id
        // makes toMap throw IllegalStateException.
        Map<String, Experience> experiences = ssrExperiences.stream()
                .collect(Collectors.toMap(SSRExperience::getUuid, SSRExperience::getExperience));
        // Runs before rendering, which reads each experience's resolved variants from these same
        // objects.
        experienceService.resolveExperiences(renderContext.getRequest(), renderContext.getSite().getSiteKey(),
                experiences.values().toArray(new Experience[0]));
        SSRRender ssrRender = ssrRenderer.renderExperiences(experiences);
        Set<String> displayedExperiences = ssrRender.getSsrRenderContext().getDisplayedExperiences();
        // Experiences never marked displayed, for example those inside a variant that was not
        // chosen, are mapped to their content node identifier for matching against event targets.
        List<String> experienceEventToRemove = experiences.entrySet().stream().filter(
                resolvedExperienceEntry -> !displayedExperiences.contains(resolvedExperienceEntry.getKey()))
                .map(resolvedExperienceEntry -> WemUtils.resolveIdentifier(resolvedExperienceEntry.getValue().getContentNode()))
                .collect(Collectors.toList());
        if (!experienceEventToRemove.isEmpty()) {
            //noinspection unchecked
            List<Event> eventsToJCustomer = (List<Event>) renderContext.getRequest().getAttribute("wemSSREvents");
            if (eventsToJCustomer != null && !eventsToJCustomer.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("SSR removing Unomi events due to experience not displayed: {}",
                            String.join(",", experienceEventToRemove));
                }
                // The attribute is replaced by a new filtered list rather than edited in place.
                renderContext.getRequest().setAttribute("wemSSREvents", eventsToJCustomer.stream()
                        .filter(event -> !experienceEventToRemove.contains(event.getTarget().getItemId()))
                        .collect(Collectors.toList()));
            }
        }
        return ssrRender.getOutPut();
    }

    public void setExperienceService(ExperienceService experienceService) {
        this.experienceService = experienceService;
    }
}
