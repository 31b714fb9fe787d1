// The toolbar of a Marketo email template page (see MarketoMailTemplateFilter).
htmlHeadContent << "<script type=\"text/javascript\" src=\"${url.context}/modules/marketo/javascript/mail-template-toolbar.js\"></script>\n"
