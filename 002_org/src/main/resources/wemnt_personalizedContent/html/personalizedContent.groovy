// The view of a personalized content: while the personalization is active, a server-side experience block
// (SSRContentExperienceResolverFilter keeps the variants that the context server picks for the visitor, else the
// fallback) holding each variant rendered as a module; otherwise the fallback variant alone.
import org.apache.commons.lang.StringEscapeUtils
import org.selveno.modules.marketingfactory.tag.WemFunctions
import org.selveno.services.render.RenderService
import org.selveno.services.render.Resource

def render = { variant -> RenderService.getInstance().render(new Resource(variant, "html", "default", "module"), renderContext) }
def variants = WemFunctions.getVariants(currentNode)
if (!WemFunctions.isPersonalizationActive(currentNode)) {
    def fallback = currentNode.hasProperty("wem:fallbackVariant") ? currentNode.getProperty("wem:fallbackVariant").getNode() : variants[0]
    return fallback != null ? render(fallback) : ""
}
def request = StringEscapeUtils.escapeHtml(WemFunctions.getPersonalizationRequestAsJson(currentNode))
def out = new StringBuilder("<mf:ssrExperience type=\"personalization\" personalization=\"${request}\">")
for (variant in variants) {
    out << "<mf:ssrVariant id=\"${variant.identifier}\">" << render(variant) << "</mf:ssrVariant>"
}
out << "</mf:ssrExperience>\n"
