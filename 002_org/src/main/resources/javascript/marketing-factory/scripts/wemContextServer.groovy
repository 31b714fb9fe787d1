// The tracker of the context server (Apache Unomi 1.x) on the site's pages: the page's digitalData, then the page's
// view event sent to the context server's /context.json in the visitor's session (cookie wem-session-id); the
// answer (profile, session) is kept as window.cxs.
// the strings as JSON, "</" escaped, so that no page name ends the script
import static org.json.JSONObject.quote

def page = """{"scope":${quote(scope)},"site":{"siteInfo":{"siteID":${quote(scope)}}},"page":{"pageInfo":{"pageID":${quote(resource.node.identifier)},"pagePath":${quote(resource.node.path)},"pageName":${quote(resource.node.displayableName)},"destinationURL":${quote(resourceUrl)}}},"wemInitConfig":{"contextServerUrl":${quote(contextServerPublicUrl)},"proxyServletUrl":${quote(proxyServletUrl)},"timeoutInMilliseconds":${timeoutInMilliseconds},"contextServerCookieName":${quote(contextServerCookieName)},"moduleVersion":${quote(moduleVersion)}}}"""
htmlHeadContent.append("<script type=\"text/javascript\">window.digitalData = ${page};</script>\n")
htmlBodyContent.append('''<script type="text/javascript">(function (d) {
  var session = (document.cookie.match(/(?:^|; )wem-session-id=([^;]*)/) || [])[1];
  var source = {itemType: 'page', scope: d.scope, itemId: d.page.pageInfo.pageID, properties: {pageInfo: d.page.pageInfo}};
  fetch(d.wemInitConfig.contextServerUrl + '/context.json?sessionId=' + encodeURIComponent(session), {method: 'POST',
    credentials: 'include', headers: {'Content-Type': 'text/plain;charset=UTF-8'}, body: JSON.stringify({source: source,
    requiredProfileProperties: ['*'], events: [{eventType: 'view', scope: d.scope, source: source, target: source}]})})
    .then(function (r) { return r.json(); }).then(function (cxs) { window.cxs = cxs; });
})(window.digitalData);</script>
''')
