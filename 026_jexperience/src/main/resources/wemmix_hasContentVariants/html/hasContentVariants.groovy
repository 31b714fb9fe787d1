// The view of a personalized content or an A/B test: each of its variants rendered in turn (in the order the
// context server gave when it ordered them), as a module of the page; the server-side rendering hides the variants
// that were not picked for the visitor.
import org.selveno.services.render.RenderService
import org.selveno.services.render.Resource

def out = new StringBuilder("<div class=\"experience\" data-id=\"${currentNode.identifier}\" data-path=\"${currentNode.path}\">\n")
for (variant in currentNode.nodes) {
    out << RenderService.getInstance().render(new Resource(variant, "html", "default", "module"), renderContext) << "\n"
}
out << "</div>\n"
