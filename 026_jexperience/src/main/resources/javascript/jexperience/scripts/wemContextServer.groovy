// The tracker of the context server on the site's pages: the page's digitalData, then the context server's web
// tracker (served through the module's proxy), started with it.
def page = """{"scope":"${scope}","site":{"siteInfo":{"siteID":"${scope}"}},"page":{"pageInfo":{"pageID":"${resource.node.identifier}","pagePath":"${resource.node.path}","pageName":"${resource.node.displayableName}","destinationURL":"${resourceUrl}"}},"events":${events},"wemInitConfig":{"contextServerUrl":"${contextServerPublicUrl}","timeoutInMilliseconds":${timeoutInMilliseconds},"contextServerCookieName":"${contextServerCookieName}","activateWem":${activateWem},"enableWemActionUrl":"${enableWemActionUrl}"}}"""
htmlHeadContent.append("<script type=\"text/javascript\">window.digitalData = ${page};</script>\n")
htmlHeadContent.append("<script type=\"text/javascript\" src=\"${contextServerPublicUrl}/tracker/unomi-web-tracker.min.js\"></script>\n")
htmlBodyContent.append("<script type=\"text/javascript\">if (window.unomiWebTracker) { unomiWebTracker.initTracker(window.digitalData); unomiWebTracker._registerListenersForTrackedConversions && unomiWebTracker.startTracker(); }</script>\n")
