// The tracker of the context server on the site's pages: the page's digitalData, then the context server's web
// tracker (served through the module's proxy), started with it.
// the strings as JSON, "</" escaped, so that no page name ends the script
import static org.json.JSONObject.quote

def page = """{"scope":${quote(scope)},"site":{"siteInfo":{"siteID":${quote(scope)}}},"page":{"pageInfo":{"pageID":${quote(resource.node.identifier)},"pagePath":${quote(resource.node.path)},"pageName":${quote(resource.node.displayableName)},"destinationURL":${quote(resourceUrl)}}},"events":${events.replace('</', '<\\/')},"wemInitConfig":{"contextServerUrl":${quote(contextServerPublicUrl)},"timeoutInMilliseconds":${timeoutInMilliseconds},"contextServerCookieName":${quote(contextServerCookieName)},"activateWem":${activateWem},"enableWemActionUrl":${quote(enableWemActionUrl)}}}"""
htmlHeadContent.append("<script type=\"text/javascript\">window.digitalData = ${page};</script>\n")
htmlHeadContent.append("<script type=\"text/javascript\" src=\"${contextServerPublicUrl}/tracker/unomi-web-tracker.min.js\"></script>\n")
htmlBodyContent.append("<script type=\"text/javascript\">if (window.unomiWebTracker) { unomiWebTracker.initTracker(window.digitalData); unomiWebTracker._registerListenersForTrackedConversions && unomiWebTracker.startTracker(); }</script>\n")
