// The context of a Marketo email template page, for the template toolbar (see MarketoMailTemplateFilter).
htmlHeadContent << "<script type=\"text/javascript\">var marketoContext = {siteKey: '${settings.siteKey}', " +
        "mailTemplatesNodeId: '${settings.mailTemplatesNodeUuid}', pageTitle: '${pageTitle}', " +
        "filesUrl: '${url.files}'};</script>\n"
