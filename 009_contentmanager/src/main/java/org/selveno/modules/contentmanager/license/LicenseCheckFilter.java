/*
 * Render filter that marks the request with the cmmMissingLicense attribute when the enterprise
 * edition runs without an allowed license.
 */
package org.selveno.modules.contentmanager.license;

import org.selveno.bin.Selveno;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;

public class LicenseCheckFilter extends AbstractFilter {

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        // Because of short-circuit evaluation, the license check runs only on the enterprise
        // edition.
        if (Selveno.isEnterpriseEdition() && !LicenseChecker.isAllowed()) {
            renderContext.getRequest().setAttribute("cmmMissingLicense", true);
        }
        // Returns null on every path, whether or not the attribute was set.
        return null;
    }
}
