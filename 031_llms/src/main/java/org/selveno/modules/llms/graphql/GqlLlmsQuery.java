/*
 * Read-side fields of the llms module: the section list, site settings, rules, generation
 * progress, file status and on-demand generation. Each field first resolves the site through
 * SiteAccess with a permission name, then asks LlmsService. Most fields name publish; settings
 * names siteAdminLlmsSettings. Repository failures are logged and replaced by fixed messages.
 * generationProgress reads a job whose id startGeneration returned, while generate does the work
 * within the request and returns the file directly.
 */
package org.selveno.modules.llms.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;

import javax.inject.Inject;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.osgi.annotations.GraphQLOsgiService;
import org.selveno.modules.graphql.provider.dxm.util.ContextUtil;
import org.selveno.modules.llms.service.GenerationJob;
import org.selveno.modules.llms.service.LlmsService;
import org.selveno.modules.llms.service.internal.PublicUrls;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Queries of the llms.txt and llms-full.txt module. */
@GraphQLName("LlmsQuery")
@GraphQLDescription("llms.txt and llms-full.txt queries")
public class GqlLlmsQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(GqlLlmsQuery.class);

    private static final String PUBLISH = "publish";

    /**
     * Injected through setService; every query dereferences it.
     */
    private LlmsService service;

    @Inject
    @GraphQLOsgiService
    public void setService(LlmsService service) {
        this.service = service;
    }

    @GraphQLField
    @GraphQLName("sections")
    @GraphQLNonNull
    @GraphQLDescription("The pages of a site that have their own llms.txt, and the pages below the home page that can be given one")
    public List<GqlLlmsSection> sections(
            @GraphQLName("siteKey") @GraphQLNonNull @GraphQLDescription("Key of the site") String siteKey) {
        // The site object is needed by the service call, not only for the permission.
        JCRSiteNode site = SiteAccess.site(siteKey, PUBLISH);
        try {
            return service.sections(site).stream().map(GqlLlmsSection::new).toList();
        } catch (RepositoryException e) {
            LOGGER.warn("Could not list the sections of {}: {}", siteKey, e.getMessage());
            LOGGER.debug("Full exception", e);
            throw new DataFetchingException("The sections could not be read");
        }
    }

    @GraphQLField
    @GraphQLName("settings")
    @GraphQLNonNull
    @GraphQLDescription("The values a site may set for the generation of its files, with what it inherits. For who may change them.")
    public List<GqlLlmsSetting> settings(
            @GraphQLName("siteKey") @GraphQLNonNull @GraphQLDescription("Key of the site") String siteKey) {
        // to be changed, so the right to change it
        SiteAccess.site(siteKey, "siteAdminLlmsSettings");
        // Each returned setting is wrapped for the client, in the service's order.
        return service.siteSettings(siteKey).stream().map(GqlLlmsSetting::new).toList();
    }

    @GraphQLField
    @GraphQLName("rules")
    @GraphQLNonNull
    @GraphQLDescription("Which pages generation leaves out and how many it lists, as configured on this Selveno")
    public GqlLlmsRules rules(
            @GraphQLName("siteKey") @GraphQLNonNull @GraphQLDescription("Key of the site") String siteKey) {
        SiteAccess.site(siteKey, PUBLISH);
        // The site is resolved only for its permission; the rules are fetched by key.
        return new GqlLlmsRules(service.rules(siteKey));
    }

    @GraphQLField
    @GraphQLName("generationProgress")
    @GraphQLNonNull
    @GraphQLDescription("How far a generation of llms-full.txt started with startGeneration is, and the file once finished")
    public GqlLlmsProgress generationProgress(
            @GraphQLName("siteKey") @GraphQLNonNull @GraphQLDescription("Key of the site") String siteKey,
            @GraphQLName("id") @GraphQLNonNull @GraphQLDescription("Identifier of the generation") String id) {
        SiteAccess.site(siteKey, PUBLISH);
        // The job is looked up by site key and id together. A null for an unknown id becomes an
        // error rather than an empty progress.
        GenerationJob job = service.job(siteKey, id);
        if (job == null) {
            throw new DataFetchingException("Unknown generation");
        }
        // Wraps the job's current snapshot; polling again gives a newer one.
        return new GqlLlmsProgress(job.snapshot());
    }

    @GraphQLField
    @GraphQLName("status")
    @GraphQLNonNull
    @GraphQLDescription("Whether a site's llms.txt and llms-full.txt are served, and are the saved ones")
    public GqlLlmsStatus status(
            @GraphQLName("siteKey") @GraphQLNonNull @GraphQLDescription("Key of the site") String siteKey,
            @GraphQLName("path") @GraphQLDescription("Path of a page of the site, for the files of that section; omitted for the files of the whole site") String path) {
        JCRSiteNode site = SiteAccess.site(siteKey, PUBLISH);
        try {
            // With path omitted the scope is the whole site, per the argument's description. Only
            // publish is asked here, unlike save.
            return new GqlLlmsStatus(service.status(SiteAccess.scope(site, path)));
        } catch (RepositoryException e) {
            LOGGER.warn("Could not read the status of the llms files of {}: {}", siteKey, e.getMessage());
            LOGGER.debug("Full exception", e);
            throw new DataFetchingException("The status of the files could not be read");
        }
    }

    @GraphQLField
    @GraphQLName("generate")
    @GraphQLNonNull
    @GraphQLDescription("Generates a site's llms.txt or llms-full.txt from its published pages, without saving it")
    public GqlLlmsGeneration generate(
            @GraphQLName("siteKey") @GraphQLNonNull @GraphQLDescription("Key of the site") String siteKey,
            @GraphQLName("path") @GraphQLDescription("Path of a page of the site, for the files of that section; omitted for the files of the whole site") String path,
            @GraphQLName("language") @GraphQLNonNull @GraphQLDescription("Language of the file") String language,
            @GraphQLName("baseUrl") @GraphQLNonNull @GraphQLDescription("Public base URL of the site, scheme, host and port") String baseUrl,
            @GraphQLName("full") @GraphQLNonNull @GraphQLDescription("True for llms-full.txt") boolean full,
            DataFetchingEnvironment environment) {
        JCRSiteNode site = SiteAccess.site(siteKey, PUBLISH);
        // The language is checked against the site, then the URL format, before any page is read,
        // so bad input fails early.
        String lang = SiteAccess.language(site, language);
        if (!PublicUrls.BASE_URL.matcher(baseUrl).matches()) {
            throw new DataFetchingException("The public URL must be a scheme, a host and an optional port");
        }
        // Resolved once and shared by both branches.
        String section = SiteAccess.sectionPath(site, path);
        try {
            // llms.txt needs no render base, so the HTTP request is read only for llms-full.txt.
            if (!full) {
                return new GqlLlmsGeneration(service.generateLlms(siteKey, section, lang, baseUrl));
            }
            HttpServletRequest request = ContextUtil.getHttpServletRequest(environment.getGraphQlContext());
            return new GqlLlmsGeneration(service.generateLlmsFull(siteKey, section, lang, baseUrl, SiteAccess.renderBase(request)));
        } catch (IllegalStateException e) {
            throw new DataFetchingException(e.getMessage());
        } catch (RepositoryException | RuntimeException e) {
            LOGGER.warn("Could not generate {} for {}: {}", full ? "llms-full.txt" : "llms.txt", siteKey, e.getMessage());
            LOGGER.debug("Full exception", e);
            throw new DataFetchingException("The file could not be generated");
        }
    }
}
