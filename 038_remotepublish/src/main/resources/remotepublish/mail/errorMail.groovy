// Mail to the administrator when a target refuses a remote publication (ModuleValidator, DefinitionValidator):
// sets the subject, answers the HTML body.
def refused = binding.hasVariable('modules') ? modules : definitions
def what = binding.hasVariable('modules') ? 'modules that are not started in the same version there' : 'node types that it lacks'
subject = "Remote publication of ${currentSite} refused by ${targetUrl}"
"""<html><body>
<p>On ${currentDate}, ${webappVersion} (${webappIp}) could not publish ${currentSite} to ${targetUrl}, because of the
${what}:</p>
<ul>${refused.collect { "<li>${it}</li>" }.join('')}</ul>
</body></html>"""
