/*
 * Declares the operations that the SSR filters, the cache key generator and the cache flush
 * listener call. These are a per-page lifecycle (admission check, init, post-process, finalize),
 * per-node checks for hidden variants, decorated experiences or missed experiences, the matching
 * decorate and missed-experience actions, and a flush by repository path.
 */
package org.selveno.modules.jexperience.filters.ssr;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.json.JSONException;

public interface SSRService {

    boolean isRequestAdmissibleForSSR(RenderContext renderContext, Resource resource) throws RepositoryException;

    void initSSRRendering(JCRNodeWrapper node, String siteKey, HttpServletRequest request, boolean isLiveMode) throws RepositoryException, JSONException;

    void postProcessSSRRendering(RenderContext renderContext);

    void finalizeSSRRendering();

    /**
     * Takes a variant node identifier; both SSRVariantFilter and the cache key generator's
     * placeholder replacement call it.
     */
    boolean shouldHideVariant(String variantUUID);

    boolean shouldDecorateExperience(String experienceUUID);

    boolean wasExperienceMissed(JCRNodeWrapper node) throws RepositoryException;

    void processMissedExperience(JCRNodeWrapper node, String mainResourcePath, HttpServletRequest request) throws JSONException, RepositoryException;

    JCRNodeWrapper decorateExperience(JCRNodeWrapper node) throws RepositoryException;

    void flushCacheForPath(String path);
}
