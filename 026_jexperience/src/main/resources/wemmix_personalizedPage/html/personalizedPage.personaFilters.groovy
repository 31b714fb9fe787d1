// The persona filters of a personalized page in preview: the page seen as a persona of the context server
// (wemPersonaId, which the personalization sends on with its context request).
import org.apache.commons.lang.StringEscapeUtils

def persona = StringEscapeUtils.escapeHtml(request.getParameter("wemPersonaId") ?: "")
"<form class=\"wem-persona-filters\" method=\"get\"><input name=\"wemPersonaId\" value=\"${persona}\"/>" +
        "<button type=\"submit\">Preview as persona</button></form>"
