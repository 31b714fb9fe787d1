// The view of an A/B test of a content: while the test is active, a server-side experience block
// (SSRContentExperienceResolverFilter keeps the variant drawn for the visitor by the traffic allocations, the same
// for the whole session, else the control variant) holding each variant rendered as a module; otherwise the control
// variant alone.
import org.apache.commons.lang.StringEscapeUtils
import org.json.JSONObject
import org.selveno.modules.marketingfactory.tag.WemFunctions
import org.selveno.services.render.RenderService
import org.selveno.services.render.Resource

def render = { variant -> RenderService.getInstance().render(new Resource(variant, "html", "default", "module"), renderContext) }
def variants = WemFunctions.getVariants(currentNode)
def control = currentNode.hasProperty("wem:controlVariant") ? currentNode.getProperty("wem:controlVariant").getNode() : variants[0]
if (!WemFunctions.isOptimizationActive(currentNode)) {
    return control != null ? render(control) : ""
}
def optimization = new JSONObject().put("id", currentNode.identifier).put("variants", variants*.identifier)
        .put("goalId", currentNode.getPropertyAsString("wem:goalId")).put("controlVariant", control?.identifier)
if (currentNode.hasProperty("wem:variantsTraffic")) {
    optimization.put("variantsTraffic", new JSONObject(currentNode.getPropertyAsString("wem:variantsTraffic")))
}
def out = new StringBuilder("<mf:ssrExperience type=\"optimization\" optimization=\"${StringEscapeUtils.escapeHtml(optimization.toString())}\">")
for (variant in variants) {
    out << "<mf:ssrVariant id=\"${variant.identifier}\">" << render(variant) << "</mf:ssrVariant>"
}
out << "</mf:ssrExperience>\n"
