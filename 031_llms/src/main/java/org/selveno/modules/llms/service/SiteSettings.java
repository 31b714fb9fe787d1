/*
 * Holds the per-site generation values and converts between their typed text and this record. of
 * starts from the module configuration, and with lays a site's string properties over it. check
 * validates typed values before they are stored, written normalizes them for storage, and textOf
 * turns a current value back into text. The two paths differ on bad input: check refuses a value,
 * while with clamps a number or keeps the value it already has.
 */
package org.selveno.modules.llms.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.selveno.modules.llms.service.internal.SiteWalker;

/**
 * The values of the generation that may differ for one site, and the rules they
 * are checked and written by.
 */
record SiteSettings(int maxDepth,
                    int maxPages,
                    int maxMainResources,
                    Set<String> excluded,
                    Set<String> excludedTrees,
                    Set<String> included,
                    boolean linkToMarkdown,
                    boolean keepImages) {

    /**
     * These keys equal the attribute names of LlmsSiteConfig, which is how the site properties are
     * found.
     */
    private static final String MAX_PAGES = "maxPages";
    private static final String MAX_DEPTH = "maxDepth";
    private static final String MAX_MAIN_RESOURCES = "maxMainResources";
    private static final String INCLUDED_TYPES = "includedNodeTypes";
    private static final String EXCLUDED_TYPES = "excludedNodeTypes";
    private static final String EXCLUDED_TREES = "excludedTreeNodeTypes";
    private static final String LINK_TO_MARKDOWN = "linkToMarkdown";
    private static final String KEEP_IMAGES = "keepImages";
    /** Most pages or contents a site may list. */
    static final int MAX_LISTED = 2000;
    /** Written for a list kept empty on purpose, so an empty field means the module default. */
    static final String NONE = "none";

    /**
     * Decides which check in check and which overlay in with a setting goes through.
     */
    enum Kind { NUMBER, TYPES, FLAG }

    /**
     * min and max bound a NUMBER only; for TYPES and FLAG they are 0 and unused.
     */
    record Definition(String key, Kind kind, int min, int max) {

    }

    /** Every setting a site may override, with the range of its numbers. */
    static final List<Definition> DEFINITIONS = List.of(
            new Definition(MAX_PAGES, Kind.NUMBER, 1, MAX_LISTED),
            new Definition(MAX_DEPTH, Kind.NUMBER, 1, 10),
            new Definition(MAX_MAIN_RESOURCES, Kind.NUMBER, 0, MAX_LISTED),
            new Definition(INCLUDED_TYPES, Kind.TYPES, 0, 0),
            new Definition(EXCLUDED_TYPES, Kind.TYPES, 0, 0),
            new Definition(EXCLUDED_TREES, Kind.TYPES, 0, 0),
            new Definition(LINK_TO_MARKDOWN, Kind.FLAG, 0, 0),
            new Definition(KEEP_IMAGES, Kind.FLAG, 0, 0));

    /**
     * code is "number", "range", "flag" or "types"; detail is set only for "types" and lists the
     * unknown names.
     */
    record Refusal(String code, String detail) {

    }

    /**
     * Checks the typed values of a site and returns, by key, the refusal of each
     * value that is not accepted. Blank values are accepted.
     */
    static Map<String, Refusal> check(Map<String, String> values, Predicate<String> knownType) {
        // Keeps refusals in the iteration order of values.
        Map<String, Refusal> refused = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // A key outside DEFINITIONS, siteKey included, throws instead of being refused.
            Definition definition = DEFINITIONS.stream().filter(d -> d.key().equals(entry.getKey()))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown setting"));
            String text = entry.getValue() == null ? "" : entry.getValue().trim();
            if (text.isEmpty()) continue;
            Refusal refusal = switch (definition.kind()) {
                case NUMBER -> checkNumber(text, definition);
                case TYPES -> checkTypes(text, knownType);
                // Only lowercase true or false passes here, although with reads them in any case.
                case FLAG -> !"true".equals(text) && !"false".equals(text)
                        ? new Refusal("flag", null) : null;
            };
            if (refusal != null) {
                refused.put(definition.key(), refusal);
            }
        }
        return refused;
    }

    private static Refusal checkNumber(String text, Definition definition) {
        // One to six digits only, so a sign, a decimal point or seven digits gives "number", and
        // parseInt cannot overflow. Example: maxPages "2500" passes the pattern, then falls
        // outside 1 to 2000 as "range".
        if (!text.matches("\\d{1,6}")) return new Refusal("number", null);
        int number = Integer.parseInt(text);
        return number >= definition.min() && number <= definition.max() ? null : new Refusal("range", null);
    }

    private static Refusal checkTypes(String text, Predicate<String> knownType) {
        // Compared after trimming, so "none" alone passes; "none, jmix:x" is split and checked
        // like any other list.
        if (NONE.equals(text)) return null;
        List<String> unknown = new ArrayList<>();
        // Commas and whitespace both separate names, and a run of them counts as one separator.
        for (String name : text.split("[,\\s]+")) {
            if (name.isEmpty()) continue;
            // A name counts as unknown when typeNames yields nothing for it or the predicate
            // rejects it.
            if (SiteWalker.typeNames(name).isEmpty() || !knownType.test(name)) unknown.add(name);
        }
        return unknown.isEmpty() ? null : new Refusal("types", String.join(", ", unknown));
    }

    /** The value as it is written into the settings of a site: type names as {@link SiteWalker#typeNames} gives them. */
    static String written(Definition definition, String typed) {
        String text = typed == null ? "" : typed.trim();
        // "none" is stored as it is, so a list kept empty on purpose is not read back as blank,
        // which would mean the module default.
        if (definition.kind() == Kind.TYPES && !text.isEmpty() && !NONE.equals(text)) {
            return String.join(", ", SiteWalker.typeNames(text));
        }
        return text;
    }

    /** The value of a setting, as text. */
    String textOf(String key) {
        return switch (key) {
            case MAX_DEPTH -> String.valueOf(maxDepth);
            case MAX_PAGES -> String.valueOf(maxPages);
            case MAX_MAIN_RESOURCES -> String.valueOf(maxMainResources);
            // Sets are joined with ", ", the same separator that written uses.
            case EXCLUDED_TYPES -> String.join(", ", excluded);
            case EXCLUDED_TREES -> String.join(", ", excludedTrees);
            case INCLUDED_TYPES -> String.join(", ", included);
            case LINK_TO_MARKDOWN -> String.valueOf(linkToMarkdown);
            case KEEP_IMAGES -> String.valueOf(keepImages);
            default -> throw new IllegalArgumentException("Unknown setting");
        };
    }

    /** The values of the module configuration, bounded the way every generation bounds them. */
    static SiteSettings of(Limits limits, LlmsConfig c) {
        // maxDepth and maxPages arrive already clamped by Limits; only maxMainResources is clamped
        // here.
        return new SiteSettings(limits.maxDepth(), limits.maxPages(),
                clamp(c.maxMainResources(), 0, MAX_LISTED),
                SiteWalker.typeNames(c.excludedNodeTypes()),
                SiteWalker.typeNames(c.excludedTreeNodeTypes()),
                SiteWalker.typeNames(c.includedNodeTypes()),
                c.linkToMarkdown(), c.keepImages());
    }

    /** The values of one site laid over these; a blank or missing value keeps the one here. */
    SiteSettings with(Map<String, ?> site) {
        // Each field falls back to this record's own value when the site gives none.
        return new SiteSettings(
                number(site, MAX_DEPTH, maxDepth, 1, 10),
                number(site, MAX_PAGES, maxPages, 1, MAX_LISTED),
                number(site, MAX_MAIN_RESOURCES, maxMainResources, 0, MAX_LISTED),
                types(site, EXCLUDED_TYPES, excluded),
                types(site, EXCLUDED_TREES, excludedTrees),
                types(site, INCLUDED_TYPES, included),
                flag(site, LINK_TO_MARKDOWN, linkToMarkdown),
                flag(site, KEEP_IMAGES, keepImages));
    }

    private static String text(Map<String, ?> site, String key) {
        Object value = site.get(key);
        String text = value == null ? "" : String.valueOf(value).trim();
        // Null and whitespace-only both become null, the signal to keep the current value.
        return text.isEmpty() ? null : text;
    }

    private static int number(Map<String, ?> site, String key, int current, int min, int max) {
        String text = text(site, key);
        if (text == null) return current;
        try {
            // Out-of-range numbers are clamped, not refused: "0" for maxDepth gives 1. Text that
            // parseInt rejects, such as "abc" or a number beyond int, keeps current.
            return clamp(Integer.parseInt(text), min, max);
        } catch (NumberFormatException e) {
            return current;
        }
    }

    private static Set<String> types(Map<String, ?> site, String key, Set<String> current) {
        String text = text(site, key);
        // A non-blank value replaces the whole set; it is not merged with the current one.
        return text == null ? current : SiteWalker.typeNames(text);
    }

    private static boolean flag(Map<String, ?> site, String key, boolean current) {
        String text = text(site, key);
        // Case-insensitive, so "TRUE" counts as true; any other text keeps current.
        if ("true".equalsIgnoreCase(text)) return true;
        else if ("false".equalsIgnoreCase(text)) return false;
        return current;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
