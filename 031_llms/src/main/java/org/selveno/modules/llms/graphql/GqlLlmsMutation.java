/*
 * Turns three client actions into service calls: saving a site's or a section's llms files,
 * writing a site's setting overrides, and starting a background generation of llms-full.txt. Each
 * mutation first resolves the site through SiteAccess with the permission names it needs. It then
 * checks its arguments and calls LlmsService only after that, so refused input writes nothing.
 * Repository and IO failures are logged and replaced by short fixed messages.
 */
package org.selveno.modules.llms.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.schema.DataFetchingEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.osgi.annotations.GraphQLOsgiService;
import org.selveno.modules.graphql.provider.dxm.util.ContextUtil;
import org.selveno.modules.llms.service.LlmsService;
import org.selveno.modules.llms.service.internal.PublicUrls;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Mutations of the llms.txt and llms-full.txt module. */
@GraphQLName("LlmsMutation")
@GraphQLDescription("llms.txt and llms-full.txt mutations")
public class GqlLlmsMutation {

    private static final Logger LOGGER = LoggerFactory.getLogger(GqlLlmsMutation.class);

    /** Largest llms.txt accepted, in bytes. */
    private static final int MAX_LLMS_BYTES = 1024 * 1024;

    /** Most settings one request may write. */
    private static final int MAX_SETTINGS = 32;

    /**
     * Longest setting value accepted, counted as String.length counts it (UTF-16 units), not in
     * bytes.
     */
    private static final int MAX_SETTING_LENGTH = 2000;

    private static final String PUBLISH = "publish";

    /**
     * Set by injection through setService; every mutation dereferences it.
     */
    private LlmsService service;

    @Inject
    @GraphQLOsgiService
    public void setService(LlmsService service) {
        this.service = service;
    }

    @GraphQLField
    @GraphQLName("save")
    @GraphQLNonNull
    @GraphQLDescription("Saves a site's llms.txt and llms-full.txt and publishes the site node alone")
    public boolean save(
            @GraphQLName("siteKey") @GraphQLNonNull @GraphQLDescription("Key of the site") String siteKey,
            @GraphQLName("path") @GraphQLDescription("Path of a page of the site, for the files of that section; omitted for the files of the whole site") String path,
            @GraphQLName("llms") @GraphQLDescription("llms.txt; blank removes it, omitted leaves it unchanged") String llms,
            @GraphQLName("llmsFull") @GraphQLDescription("llms-full.txt; blank removes it, omitted leaves it unchanged") String llmsFull,
            @GraphQLName("baseUrl") @GraphQLDescription("Public base URL; blank removes it, omitted leaves it unchanged") String baseUrl) {
        // Both the write right and publish are named, because saving writes properties and
        // publishes the site node. The returned site is needed below to tell a section from the
        // whole site.
        JCRSiteNode site = SiteAccess.site(siteKey, "jcr:modifyProperties", PUBLISH);

        // Only a non-blank URL is checked: null leaves the stored URL as it is and blank removes
        // it, so neither has a format to match.
        if (baseUrl != null && !baseUrl.isBlank() && !PublicUrls.BASE_URL.matcher(baseUrl).matches()) {
            throw new DataFetchingException("The public URL must be a scheme, a host and an optional port");
        }
        // Sizes are checked before any repository access, so an oversized file fails without
        // touching a node. llms.txt has the fixed 1 MiB cap, while the llms-full.txt cap comes
        // from the service.
        if (tooLarge(llms, MAX_LLMS_BYTES) || tooLarge(llmsFull, service.maxFullBytes())) {
            throw new DataFetchingException("The file is larger than the configured limit");
        }
        try {
            JCRNodeWrapper scope = SiteAccess.scope(site, path, "jcr:modifyProperties", PUBLISH);
            // the public URL is a property of the site, not of each of its files
            service.save(scope, llms, llmsFull, scope == site ? baseUrl : null);
            return true;
        } catch (AccessDeniedException e) {
            // AccessDeniedException extends RepositoryException, so it must be caught first to get
            // its own message.
            throw new DataFetchingException("Permission denied");
        } catch (RepositoryException e) {
            // Only the message goes to the warn log; the stack trace goes to debug, and the client
            // sees a fixed text.
            LOGGER.warn("Could not save the llms files of {}: {}", siteKey, e.getMessage());
            LOGGER.debug("Full exception", e);
            throw new DataFetchingException("The files could not be saved");
        }
    }

    @GraphQLField
    @GraphQLName("saveSettings")
    @GraphQLNonNull
    @GraphQLDescription("Writes what a site lists differently from the module configuration, in the configuration of that site. Nothing is written when a value is refused: the refused values come back with an error.")
    public List<GqlLlmsSetting> saveSettings(
            @GraphQLName("siteKey") @GraphQLNonNull @GraphQLDescription("Key of the site") String siteKey,
            @GraphQLName("keys") @GraphQLNonNull @GraphQLDescription("Keys of the values") List<String> keys,
            @GraphQLName("values") @GraphQLNonNull @GraphQLDescription("The values, in the order of the keys; blank for the value of the module configuration") List<String> values) {
        // The return value is unused; the call only serves the permission on the site.
        SiteAccess.site(siteKey, "siteAdminLlmsSettings");

        // Rejects unequal lists and more than 32 pairs before anything is written. For example, 33
        // keys with 33 values fail with the same message as 3 keys with 2 values.
        if (keys.size() != values.size() || keys.size() > MAX_SETTINGS) {
            throw new DataFetchingException("As many values as keys are expected");
        }
        // Keeps the request order; when a key appears twice, the later value wins but the key
        // keeps its first position.
        Map<String, String> byKey = new LinkedHashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            String value = values.get(i);
            // A null value passes. A value of 2001 characters fails and stops the loop before any
            // write.
            if (value != null && value.length() > MAX_SETTING_LENGTH) {
                throw new DataFetchingException("A value is too long");
            }
            byKey.put(keys.get(i), value);
        }
        try {
            return service.saveSiteSettings(siteKey, byKey).stream().map(GqlLlmsSetting::new).toList();
        } catch (IllegalArgumentException e) {
            // no technical wording reaches the client
            throw new DataFetchingException("Unknown setting");
        } catch (IllegalStateException e) {
            // The service's message reaches the client unchanged, so its wording is user-facing.
            throw new DataFetchingException(e.getMessage());
        } catch (IOException e) {
            LOGGER.warn("Could not write the llms settings of {}: {}", siteKey, e.getMessage());
            LOGGER.debug("Full exception", e);
            throw new DataFetchingException("The settings could not be saved");
        }
    }

    @GraphQLField
    @GraphQLName("startGeneration")
    @GraphQLNonNull
    @GraphQLDescription("Starts a generation of llms-full.txt in the background; read it with the generationProgress query. Saves nothing.")
    public String startGeneration(
            @GraphQLName("siteKey") @GraphQLNonNull @GraphQLDescription("Key of the site") String siteKey,
            @GraphQLName("path") @GraphQLDescription("Path of a page of the site, for the files of that section; omitted for the files of the whole site") String path,
            @GraphQLName("language") @GraphQLNonNull @GraphQLDescription("Language of the file") String language,
            @GraphQLName("baseUrl") @GraphQLNonNull @GraphQLDescription("Public base URL of the site, scheme, host and port") String baseUrl,
            DataFetchingEnvironment environment) {
        // Only publish is asked here, unlike save, since generation writes nothing.
        JCRSiteNode site = SiteAccess.site(siteKey, PUBLISH);
        String lang = SiteAccess.language(site, language);
        if (!PublicUrls.BASE_URL.matcher(baseUrl).matches()) {
            throw new DataFetchingException("The public URL must be a scheme, a host and an optional port");
        }
        try {
            // Returns the service's job identifier, which the client passes with the same siteKey
            // to generationProgress. The render base is taken from the incoming HTTP request at
            // start.
            return service.startFullGeneration(siteKey, SiteAccess.sectionPath(site, path), lang, baseUrl,
                    SiteAccess.renderBase(ContextUtil.getHttpServletRequest(environment.getGraphQlContext())));
        } catch (IllegalStateException e) {
            throw new DataFetchingException(e.getMessage());
        }
    }

    private static boolean tooLarge(String text, int maxBytes) {
        // Null means the file was omitted and is never too large. The size counts UTF-8 bytes, so
        // 600000 two-byte characters make 1200000 bytes, over the 1048576 limit.
        return text != null && text.getBytes(StandardCharsets.UTF_8).length > maxBytes;
    }
}
