/*
 * Declares the per-site factory configuration that SiteOverride reads. Every value is a string so
 * that a blank can mean keeping the module value. The attribute names are also the keys
 * SiteSettings checks and lays over the module settings, so renaming one here breaks that lookup.
 */
package org.selveno.modules.llms.service;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(
        name = "llms.txt generation of one site",
        description = "Values of the llms.txt generation that differ for one site. A blank value "
                + "keeps the one of the module configuration.")
public @interface LlmsSiteConfig {

    /**
     * SiteOverride.siteKey trims this and gives an empty string when it is missing.
     */
    @AttributeDefinition(
            name = "Site key",
            description = "Key of the site these values are for")
    String siteKey();

    /**
     * SiteSettings.with clamps a number here to 1 to 10 and keeps the module value for text that
     * does not parse; check refuses such text instead.
     */
    @AttributeDefinition(
            name = "Page depth",
            description = "Levels of pages below the home page that are listed (1 to 10)",
            required = false)
    String maxDepth();

    /**
     * Example: "5000" is clamped to 2000 when laid over, but check refuses it as out of range.
     */
    @AttributeDefinition(
            name = "Pages",
            description = "Most pages one file lists",
            required = false)
    String maxPages();

    @AttributeDefinition(
            name = "Contents shown as a page",
            description = "Most contents shown as a page of their own (jmix:mainResource) one file "
                    + "lists; 0 lists none",
            required = false)
    String maxMainResources();

    /**
     * check accepts 'none' only when it is the whole value.
     */
    @AttributeDefinition(
            name = "Excluded page types",
            description = "Node types (mixins) of the pages left out, separated by commas; "
                    + "'none' leaves none out",
            required = false)
    String excludedNodeTypes();

    @AttributeDefinition(
            name = "Excluded section types",
            description = "Node types (mixins) of the pages left out with all their sub-pages, separated "
                    + "by commas; 'none' leaves none out",
            required = false)
    String excludedTreeNodeTypes();

    @AttributeDefinition(
            name = "Listed page types",
            description = "When set, only the pages and contents that carry one of these node types "
                    + "(mixins) are listed, for example jmix:llmsListed; 'none' lists every page",
            required = false)
    String includedNodeTypes();

    /**
     * Laid over case-insensitively; any text other than true or false keeps the module value.
     */
    @AttributeDefinition(
            name = "Link llms.txt to Markdown",
            description = "true or false: link each page of a generated llms.txt to its Markdown version",
            required = false)
    String linkToMarkdown();

    @AttributeDefinition(
            name = "Keep images",
            description = "true or false: write the images of a page in llms-full.txt",
            required = false)
    String keepImages();
}
