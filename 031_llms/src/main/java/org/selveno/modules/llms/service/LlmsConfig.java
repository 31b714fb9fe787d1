/*
 * Declares the module-wide settings of llms.txt and llms-full.txt generation as an OSGi metatype
 * definition, each attribute a typed value with a default. The numeric limits are not used as
 * typed. Limits.of clamps each one into a fixed range and turns the kilobyte sizes into bytes.
 * SiteSettings.of clamps the count of main resources and parses the three type lists with
 * SiteWalker.typeNames. Several of these values can be replaced for one site by the string
 * attributes of LlmsSiteConfig, which SiteSettings.with lays over them.
 */
package org.selveno.modules.llms.service;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(
        name = "llms.txt generation",
        description = "Limits of the llms.txt and llms-full.txt generation")
public @interface LlmsConfig {

    /**
     * Limits.of clamps this to 1 to 10, so the default sits at the top of the range.
     */
    @AttributeDefinition(
            name = "Page depth",
            description = "Levels of pages below the home page that are listed (1 to 10). Menu groups do not "
                    + "count as a level. The number of pages is the real limit: when a site has more pages than "
                    + "that, the levels nearest to the home page are listed first.")
    int maxDepth() default 10;

    /**
     * Clamped to 1 to 2000 by Limits.of; a site override is held to the same 2000.
     */
    @AttributeDefinition(
            name = "Pages",
            description = "Most pages one file lists")
    int maxPages() default 200;

    /**
     * Clamped to 1 to 120. FullFile further cuts the wait on one page to the whole seconds left
     * before the generation deadline.
     */
    @AttributeDefinition(
            name = "Page timeout",
            description = "Seconds allowed to render one page for llms-full.txt")
    int fetchTimeoutSeconds() default 20;

    /**
     * Clamped to 1 to 8 by Limits.of.
     */
    @AttributeDefinition(
            name = "Parallel renders",
            description = "Pages rendered at the same time for llms-full.txt")
    int fetchThreads() default 4;

    /**
     * Clamped to 16 to 65536 kilobytes, then multiplied by 1024, so the default 2048 becomes
     * 2097152 bytes.
     */
    @AttributeDefinition(
            name = "Page size",
            description = "Largest rendered page read, in kilobytes")
    int maxPageKb() default 2048;

    /**
     * Same range and conversion as the page size: the default 4096 gives a cap of 4194304 bytes,
     * counted in UTF-8 with the header included.
     */
    @AttributeDefinition(
            name = "llms-full.txt size",
            description = "Largest llms-full.txt produced, in kilobytes")
    int maxFullKb() default 4096;

    /**
     * Clamped to 10 to 3600 seconds, so a configured 5 becomes 10.
     */
    @AttributeDefinition(
            name = "Generation timeout",
            description = "Seconds allowed for one generation of llms-full.txt; pages not rendered in time are left out")
    int maxTotalSeconds() default 300;

    /**
     * SiteSettings.of reads this through SiteWalker.typeNames into a set of names.
     */
    @AttributeDefinition(
            name = "Excluded page types",
            description = "Node types (mixins) of the pages left out of llms.txt and llms-full.txt, "
                    + "separated by commas: as many as needed. Their sub-pages are still listed. "
                    + "Default: the No index option of the sitemap module, and the 'hidden in the menu' "
                    + "mark of the selveno.com and Academy templates. A type no installed module defines is ignored.")
    String excludedNodeTypes() default "jseomix:noIndex, jcmix:hidePage, jacademix:hidePage";

    @AttributeDefinition(
            name = "Excluded section types",
            description = "Node types (mixins) of the pages left out of both files together with all their "
                    + "sub-pages, separated by commas. Empty by default.",
            required = false)
    String excludedTreeNodeTypes() default "";

    @AttributeDefinition(
            name = "Listed page types",
            description = "When set, only the pages and contents that carry one of these node types (mixins) "
                    + "are listed in llms.txt and llms-full.txt; their sub-pages are still looked through. "
                    + "The module defines jmix:llmsListed for this, an option an editor sets on a page. "
                    + "Empty by default: every page is listed.",
            required = false)
    String includedNodeTypes() default "";

    /**
     * Clamped to 0 to 2000 by SiteSettings.of rather than by Limits.
     */
    @AttributeDefinition(
            name = "Contents shown as a page",
            description = "Most contents shown as a page of their own (jmix:mainResource: a news item, "
                    + "an article) one file lists after the pages, the most recently modified first. 0 lists none.")
    int maxMainResources() default 100;

    @AttributeDefinition(
            name = "Markdown version of pages",
            description = "Serve each published page as Markdown at its own URL followed by .md "
                    + "(page.html.md), as the llms.txt proposal asks.")
    boolean servePageMarkdown() default true;

    @AttributeDefinition(
            name = "Discovery links",
            description = "Write in the head of each published page a link to its Markdown version "
                    + "(rel=alternate, type=text/markdown) and to the llms.txt of the site (rel=describedby), "
                    + "as the llms.txt proposal asks.")
    boolean discoveryLinks() default true;

    @AttributeDefinition(
            name = "Link llms.txt to Markdown",
            description = "In a generated llms.txt, link each page to its Markdown version (page.html.md) "
                    + "rather than to the page. Off by default: modules that compare the links of llms.txt "
                    + "with the pages of the site (geo-readiness, content-governance) expect the addresses of the pages.")
    boolean linkToMarkdown() default false;

    @AttributeDefinition(
            name = "Keep images",
            description = "Write the images of a page that have a text alternative in llms-full.txt. Off: images are left out.")
    boolean keepImages() default false;

    /**
     * Trimmed and kept only if it matches PublicUrls.BASE_URL; otherwise Limits holds null.
     * Limits.isRejected tells a value that was configured but is invalid apart from a blank one.
     */
    @AttributeDefinition(
            name = "Render base URL",
            description = "Scheme, host and port this Selveno answers on from inside its own container "
                    + "(http://127.0.0.1:8080). Blank: 127.0.0.1 on the port of the request.",
            required = false)
    String renderBaseUrl() default "";
}
