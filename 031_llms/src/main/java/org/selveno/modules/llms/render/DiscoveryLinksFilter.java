/*
 * Render filter for live page renders that passes the page output to DiscoveryLinks.addTo with two
 * addresses. The first is the page's Markdown, given only for HTML renders when page Markdown is
 * served. The second is the nearest llms.txt, found by walking from the page up toward the site
 * root. The filter does nothing unless the service switch is on and the site has the llms module
 * installed, and any exception returns the previous output unchanged.
 */
package org.selveno.modules.llms.render;

import java.util.Objects;

import javax.jcr.RepositoryException;

import org.selveno.bin.Selveno;
import org.selveno.modules.llms.service.LlmsService;
import org.selveno.modules.llms.service.internal.DiscoveryLinks;
import org.selveno.modules.llms.service.internal.SectionFile;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.services.render.filter.RenderFilter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the llms.txt discovery links to the head of live pages.
 *
 * <p>The filter writes nothing when the links are switched off or the site has not installed the
 * module, and leaves the page untouched when anything goes wrong.</p>
 */
@Component(service = RenderFilter.class)
public class DiscoveryLinksFilter extends AbstractFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryLinksFilter.class);

    private static final String MODULE = "llms";
    static final float PRIORITY = 16.1F;

    private final LlmsService llms;

    @Activate
    public DiscoveryLinksFilter(@Reference LlmsService llms) {
        this.llms = llms;
        setPriority(PRIORITY);
        setApplyOnNodeTypes("jnt:page,jmix:mainResource");
        setApplyOnConfigurations("page");
        setApplyOnModes("live");
        setDescription("Adds the llms.txt discovery links (rel=alternate text/markdown, rel=describedby) to the head of a page.");
    }

    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain)
            throws Exception {
        try {
            JCRSiteNode site = renderContext.getSite();
            // Modules installed with all their dependencies are checked, so the links also appear
            // on sites that get llms only as a dependency.
            if (!llms.discoveryLinks() || site == null || !site.getInstalledModulesWithAllDependencies().contains(MODULE)) {
                return previousOut;
            }
            return DiscoveryLinks.addTo(previousOut, markdownHref(resource, site), llmsHref(resource.getNode(), site));
        } catch (Exception e) {
            LOGGER.debug("Could not add the llms.txt discovery links", e);
            return previousOut;
        }
    }

    /** The address of the Markdown of an HTML page, when page Markdown is served. */
    private String markdownHref(Resource resource, JCRSiteNode site) {
        // Only html renders that have a locale get a Markdown address; otherwise null is handed to
        // DiscoveryLinks.addTo in its place.
        if (!llms.servesPageMarkdown() || !"html".equals(resource.getTemplateType()) || resource.getLocale() == null) {
            return null;
        }
        return DiscoveryLinks.markdownHref(
                resource.getNode().getUrl(), Selveno.getContextPath(), resource.getLocale().toString(), site.getDefaultLanguage());
    }

    /** The llms.txt of the nearest section that has one, else that of the site, else null. */
    private static String llmsHref(JCRNodeWrapper page, JCRSiteNode site) throws RepositoryException {
        // Walks up while the path stays strictly below the site path. The trailing slash stops the
        // walk before the site node and rejects /sites/ab for a site at /sites/a.
        for (JCRNodeWrapper node = page; node != null && node.getPath().startsWith(site.getPath() + "/");
                node = node.getParent()) {
            String own = LlmsService.readAt(node, "j:llms");
            // A node yields a link only when its own j:llms text is non-blank and
            // SectionFile.hrefOf gives an address for its path; otherwise the walk goes on to the
            // parent.
            String section = own == null || own.isBlank() ? null : SectionFile.hrefOf(node.getPath());
            if (section != null) {
                return Selveno.getContextPath() + section;
            }
        }
        // No section matched, so the site-level j:llms decides. Non-blank text gives the context
        // path followed by /sites/demo/llms.txt for a site key demo; otherwise the result is null.
        String siteFile = LlmsService.read(page.getSession(), site.getSiteKey(), "j:llms");
        return siteFile == null || siteFile.isBlank() ? null : Selveno.getContextPath() + "/sites/" + site.getSiteKey() + "/llms.txt";
    }

    @Override
    public boolean equals(Object other) {
        // Adds the service reference to the AbstractFilter equality, matching hashCode below.
        return other instanceof DiscoveryLinksFilter that && (super.equals(other) && Objects.equals(llms, that.llms));
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), llms);
    }
}
