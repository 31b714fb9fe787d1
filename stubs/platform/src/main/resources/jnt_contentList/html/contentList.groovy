// Stand-in of the platform's view of a content list: each content of the list rendered in turn, through the render
// chain, as a module of the page.
import org.selveno.services.render.RenderService
import org.selveno.services.render.Resource

def out = new StringBuilder("<div class=\"contentList\" data-path=\"${currentNode.path}\">\n")
for (child in currentNode.nodes) {
    out << RenderService.getInstance().render(new Resource(child, "html", "default", "module"), renderContext) << "\n"
}
out << "</div>\n"
