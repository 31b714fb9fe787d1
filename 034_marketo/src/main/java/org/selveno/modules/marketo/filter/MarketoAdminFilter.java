/*
 * Puts the values the Marketo settings page needs into request attributes before that page
 * renders. prepare first asks the settings service whether the license allows the module, then
 * loads the current site's settings. Connection attributes are set only when the Munchkin id, REST
 * client id and client secret are all non-empty. The has-settings flag and the translation script
 * name are set on their own, outside that check. The REST endpoint arrives through a setter and
 * the settings service by autowiring.
 */
package org.selveno.modules.marketo.filter;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.marketo.admin.MarketoSettings;
import org.selveno.modules.marketo.admin.MarketoSettingsService;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Allow to inject custom configuration variable in the render context for the Marketo settings page
 */
public class MarketoAdminFilter extends AbstractFilter {
    private static Logger LOGGER = LoggerFactory.getLogger(MarketoAdminFilter.class);
    private String jcrRestAPIEndPoint;

    @Autowired
    private MarketoSettingsService marketoSettingsService;

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        // Without a license the method returns before any attribute is set, so the page sees none
        // of them.
        if (!marketoSettingsService.isAllowedByLicense(renderContext)){
            return null;
        }
        final MarketoSettings marketoSettings = marketoSettingsService.getSettings(renderContext.getSite().getSiteKey());

        //If nothing is saved there are nothing to do more.
        if (marketoSettings != null &&
                StringUtils.isNotEmpty(marketoSettings.getMunchkinId()) &&
                StringUtils.isNotEmpty(marketoSettings.getRestServiceClientId()) &&
                StringUtils.isNotEmpty(marketoSettings.getRestServiceClientSecret())) {

            //All part comes from the proxy servlet
            renderContext.getRequest().setAttribute("marketoAdminUrl", marketoSettingsService.getProxyServletPath() + "/" + renderContext.getSite().getSiteKey());
            renderContext.getRequest().setAttribute("marketoFormMappings", marketoSettings.getFormMappings());
            renderContext.getRequest().setAttribute("marketoMailTemplatesNodeId", marketoSettings.getMailTemplatesNodeUuid());
            renderContext.getRequest().setAttribute("jcrRestAPIBase", jcrRestAPIEndPoint);
        }

        // True whenever a settings object exists, even one whose credentials are incomplete and
        // which therefore got no connection attributes above.
        renderContext.getRequest().setAttribute("marketoHasSettings", marketoSettings != null);
        final String language = renderContext.getUILocale().getLanguage();
        if (marketoSettingsService.getRbBaseName() != null) {
            // Picks a language-specific file only for supported languages. With base name marketo,
            // a UI language fr that is listed gives i18n/marketo_fr.js, while an unlisted de gives
            // i18n/marketo.js.
            renderContext.getRequest().setAttribute("i18nJavaScriptFile", "i18n/" + marketoSettingsService.getRbBaseName() +
                    (marketoSettingsService.getSupportedLocales().contains(language) ? "_" + language : "") + ".js");
        }

        return null;
    }

    public void setJcrRestAPIEndPoint(String jcrRestAPIEndPoint) {
        this.jcrRestAPIEndPoint = jcrRestAPIEndPoint;
    }
}
