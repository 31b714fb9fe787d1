// The page's Munchkin tracking and, on pages with a Marketo form, its form tokens (see MunchkinScriptFilter).
if (settings.munchkinEnabled && settings.munchkinId) {
    htmlHeadContent << "<script type=\"text/javascript\" src=\"//munchkin.marketo.net/munchkin.js\"></script>\n"
    htmlHeadContent << "<script type=\"text/javascript\">Munchkin.init('${settings.munchkinId}');</script>\n"
}
if (hasMarketoForm && formMappingTokens) {
    def tokens = formMappingTokens.collect { key, token -> "\"${key}\": \"${token}\"" }.join(", ")
    htmlHeadContent << "<script type=\"text/javascript\">var marketoFormTokens = {${tokens}};</script>\n"
}
