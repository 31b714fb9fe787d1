// Loads the site's smart tag file and sends a page hit named after the page (its AT page name when set).
import static org.apache.commons.lang.StringEscapeUtils.escapeJavaScript

def node = resource.node
def pageName = node.hasProperty('wem:atPageName') ? node.getProperty('wem:atPageName').string : node.name
out.println """<script type="text/javascript" src="${smartTagFileUrl}"></script>
<script type="text/javascript">
var tag = new ATInternet.Tracker.Tag();
tag.page.set({name: '${escapeJavaScript(pageName)}', chapter1: '${escapeJavaScript(resourceUrl)}'});
tag.dispatch();
</script>"""
