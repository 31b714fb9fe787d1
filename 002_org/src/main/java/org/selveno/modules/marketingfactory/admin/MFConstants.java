/*
 * Holds the shared string names of the marketing factory module: plain node names, node types with
 * the wemnt: prefix, mixins with wemmix:, properties with wem:, id prefixes and plain keys with no
 * namespace. It has only public static final String fields and no behaviour. Each field is a
 * compile-time constant, so Java copies its value into every class that references it. A changed
 * value therefore reaches those classes only after they are recompiled as well.
 */
package org.selveno.modules.marketingfactory.admin;

/**
 * No constructor is declared, so the default public one exists; the class has no instance state
 * and is read only through its static fields.
 */
public class MFConstants {

    public static final String MARKETING_FACTORY_CORE_RB_NAME = "resources.marketing-factory-core";

    /** WEM nodes name */
    public static final String MARKETING_FACTORY_NODE_NAME = "marketing-factory";
    /**
     * Plain node names carry no namespace prefix, unlike the type names below.
     */
    public static final String OPTIMIZATION_TEST_CONFIG_NODE_NAME = "optimization-test-config";

    //Prefix use for goal generation
    public static final String OPTIMIZATION_TEST_GOAL_ID_PREFIX = "optimizationTestGoal_";
    /**
     * Both prefixes end in their separator, so an id is appended directly:
     * OPTIMIZATION_TEST_GOAL_ID_PREFIX plus abc gives optimizationTestGoal_abc. The two use
     * different separators, underscore and hyphen.
     */
    public static final String OPTIMIZATION_SELECTED_VARIANT_ID_PREFIX = "wemSelectedVariantId-";

    /** WEM nodes type */
    public static final String WEMNT_MARKETING_FACTORY_NODE_TYPE = "wemnt:marketingFactory";
    /**
     * Each value here is the full qualified type name, wemnt: prefix included, not just the local
     * part.
     */
    public static final String WEMNT_OPTIMIZATION_TEST_CONFIG_NODE_TYPE = "wemnt:optimizationTestConfig";
    public static final String WEMNT_OPTIMIZATION_CONTENT_TEMPLATE_NODE_TYPE = "wemnt:optimizationContentTemplate";
    public static final String WEMNT_OPTIMIZATION_PAGE_TEMPLATE_NODE_TYPE = "wemnt:optimizationPageTemplate";
    public static final String WEMNT_PAGE_VARIANT = "wemnt:pageVariant";
    public static final String WEMNT_PERSONALIZED_CONTENT = "wemnt:personalizedContent";
    public static final String WEMNT_OPTIMIZATION_TEST = "wemnt:optimizationTest";


    /** WEM mixin type */
    public static final String WEMMIX_PERSONALIZED_PAGE = "wemmix:personalizedPage";
    /**
     * Mixin names share the wemmix: prefix, which sets them apart from the wemnt: node types above
     * even where the local parts look alike.
     */
    public static final String WEMMIX_WEM_CONTAINER_MIXIN = "wemmix:wemContainer";
    public static final String WEMMIX_WEM_OPTIMIZATION_TEST_CONTAINER_MIXIN = "wemmix:wemOptimizationTestContainer";
    public static final String WEMMIX_WEM_PERSONALIZATION_CONTAINER_MIXIN = "wemmix:wemPersonalizationContainer";
    public static final String WEMMIX_OPTIMIZATION_TEST_PAGE_MIXIN = "wemmix:optimizationTestPage";
    public static final String WEMMIX_EDIT_ITEM_MIXIN = "wemmix:editItem";
    public static final String WEMMIX_VARIANTS_NODE = "wemmix:variantsNode";

    // disable wem encapsulated inject mixing
    public static final String WEMMIX_DISABLE_JS = "wemmix:disableJSInjection";
    /**
     * WEMMIX_DISABLE_JS is a mixin name and this is a property name; they share the text
     * disableJSInjection but differ in prefix, wemmix: against wem:.
     */
    public static final String WEMMIX_DISABLE_JS_PROP = "wem:disableJSInjection";
    /**
     * Same value as ALL further down, so a check against either matches the same string.
     */
    public static final String WEMMIX_DISABLE_JS_PROP_ALL = "all";


    /** WEM Properties */
    public static final String WEM_JSON_FILTER_PROPERTY = "wem:jsonFilter";
    /**
     * Property names keep the wem: prefix in the value, so the plain camelCase keys below are
     * different strings.
     */
    public static final String WEM_TAB_PROPERTY = "wem:tab";
    public static final String WEM_CONFIG_PROPERTY = "wem:config";
    public static final String WEM_APPLY_ON_NODE_TYPE_PROPERTY = "wem:applyOnNodeType";
    public static final String WEM_APPLY_ON_PAGE_TEMPLATE_NAME_PROPERTY = "wem:applyOnPageTemplateName";
    public static final String WEM_ACTIVE_PROPERTY = "wem:active";
    public static final String WEM_STARTS_ON_PROPERTY = "wem:startsOn";
    public static final String WEM_ENDS_ON_PROPERTY = "wem:endsOn";

    /** Personalization properties */
    public static final String WEM_DISPLAY_STRATEGY = "wem:personalizationStrategy";
    /**
     * WEM_DISPLAY_STRATEGY and this constant both hold wem:personalizationStrategy, so they name
     * one property. The plain key DISPLAY_STRATEGY below is a different string, displayStrategy.
     */
    public static final String WEM_PERSONALIZATION_STRATEGY_PROPERTY = "wem:personalizationStrategy";

    /** Optimization properties */
    // other properties
    public static final String WEM_MAX_HITS_PROPERTY = "wem:maxHits";
    public static final String WEM_HITS_PROPERTY = "wem:hits";
    public static final String WEM_TEST_END_STRATEGY_PROPERTY = "wem:testEndStrategy";
    /**
     * Plain words with no prefix, unlike the property name just above.
     */
    public static final String WEM_TEST_END_STRATEGY_WINNER = "winner";
    public static final String WEM_TEST_END_STRATEGY_CONTROL = "control";
    public static final String WEM_GOAL_ID_PROPERTY = "wem:goalId";
    public static final String WEM_CONTROL_VARIANT_PROPERTY = "wem:controlVariant";
    public static final String WEM_VARIANTS_TRAFFIC_PROPERTY = "wem:variantsTraffic";
    public static final String WEM_POSITION_PROPERTY = "wem:position";
    public static final String WEM_FALLBACK_VARIANT_PROPERTY = "wem:fallbackVariant";

    /** Javascript rendering overide property */
    public static final String WEM_JAVASCRIPT_RENDER_PROPERTY = "wem:javascriptRender";

    /** Templates constants */
    public static final String CONTENT_TEMPLATE_NAME = "contentTemplateName";
    public static final String CONTENT_TEMPLATE = "contentTemplate";
    public static final String PAGE_TEMPLATE_NAME = "pageTemplateName";
    public static final String PAGE_TEMPLATE = "pageTemplate";
    public static final String WEM_CONTENT_TEMPLATE_NAME = "wemContentTemplateName";
    public static final String WEM_PAGE_TEMPLATE_NAME = "wemPageTemplateName";


    /** misc constants */
    public static final String VARIANTS = "variants";
    public static final String ALLOCATION = "allocation";
    public static final String TEMPLATE_NAME = "templateName";
    public static final String OPTIMIZATION = "optimization";
    public static final String PERSONALIZATION = "personalization";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DISPLAYABLE_NAME = "displayableName";
    public static final String IS_ACTIVE = "isActive";
    public static final String IS_DEFAULT = "isDefault";
    public static final String DELETED_VARIANTS = "deletedVariants";
    public static final String LIVE_STATUS = "liveStatus";
    public static final String CONTROL_VARIANT = "controlVariant";
    public static final String HITS = "hits";
    public static final String MAX_HITS = "maxHits";
    public static final String ENDS_ON = "endsOn";
    public static final String STARTS_ON = "startsOn";
    public static final String DISPLAY_STRATEGY = "displayStrategy";
    public static final String POSITION_DEFAULT_VARIANT = "positionDefaultVariant";
    public static final String TEMPLATES = "templates";
    public static final String TEST_END_STRATEGY = "testEndStrategy";
    public static final String GOAL_ID = "goalId";
    public static final String APPLY_ON_NODE_TYPE = "applyOnNodeType";
    public static final String APPLY_ON_PAGE_TEMPLATE_NAME = "applyOnPageTemplateName";
    public static final String CREATION_DATE = "creationDate";
    public static final String LAST_MODIFIED = "lastModified";
    public static final String VALUE = "value";
    public static final String WEM_SESSION_ID = "wemSessionId";
    public static final String WEM_PROFILE_ID = "wemProfileId";
    /**
     * The cookie names use hyphens, while the matching keys just above use camelCase:
     * wem-session-id against wemSessionId.
     */
    public static final String WEM_SESSION_ID_COOKIE = "wem-session-id";
    public static final String WEM_PROFILE_ID_COOKIE = "wem-profile-id";
    public static final String CONTEXT_PROFILE_ID_DEFAULT_COOKIE_NAME = "context-profile-id";
    public static final String PAGE_PATH = "pagePath";
    public static final String PATH = "path";
    public static final String PAGE = "page";
    public static final String CONTENT = "content";
    public static final String TYPE = "type";
    public static final String FILTERS = "filters";


    public static final String CONDITION = "condition";
    public static final String TAB = "tab";
    /**
     * These hyphenated values, no-condition, in-content-folder and in-web-page, follow a different
     * style from the camelCase keys around them.
     */
    public static final String NO_CONDITION = "no-condition";
    public static final String CONTENT_LOCATION = "contentLocation";
    public static final String IN_CONTENT_FOLDER = "in-content-folder";
    public static final String IN_WEB_PAGE = "in-web-page";
    public static final String NODE_TYPES = "nodeTypes";
    public static final String INHERITED_NODE_TYPES = "inheritedNodeTypes";
    public static final String VARIANTS_TRAFFIC = "variantsTraffic";
    public static final String WEM_ACTIVE = "wemActive";
    public static final String STATUS = "status";
    public static final String STATUS_UPDATED = "updated";
    public static final String STATUS_CREATED = "created";
    public static final String IS_FALLBACK = "isFallback";
    public static final String IS_CONTROL_VARIANT = "isControlVariant";
    public static final String IS_JAVASCRIPT_RENDERING = "isJavaScriptRendering";
    public static final String VARIANT_FALLBACK = "variantFallback";
    public static final String NODE_PATH = "nodePath";
    public static final String NODE_PARENT_PATH = "nodeParentPath";
    public static final String ALL = "all";
    public static final String SUBTYPE = "subtype";
    public static final String SUBTYPES = "subtypes";
    public static final String MAIN_TYPE = "mainType";
    public static final String APPLY_TO_TYPES = "applyToTypes";
    public static final String SEARCH_VALUE = "searchValue";
    public static final String ORDER_BY = "orderBy";
    public static final String LIMIT = "limit";
    public static final String OFFSET = "offset";
    public static final String ORDER_DIRECTION = "orderDirection";
    public static final String PROPERTIES = "properties";
    public static final String SCORING = "scoring";
    public static final String TITLE = "title";
    public static final String PUBLICATION_STATUS = "publicationStatus";
    public static final String NODE_IDENTIFIER = "nodeIdentifier";
    public static final String SITE_LIVE_LANGUAGES = "siteLiveLanguages";
    public static final String SITE_DEFAULT_LANGUAGE = "siteDefaultLanguage";
    /**
     * PERMISSION_PUBLISH and PUBLISH both hold publish, so string comparisons treat them the same.
     */
    public static final String PERMISSION_PUBLISH = "publish";
    public static final String HAS_PUBLISH_PERMISSION = "hasPublishPermission";
    public static final String HAS_ACTIVE_PUBLICATION_WORKFLOW = "hasActivePublicationWorkflow";
    public static final String NEED_PUBLICATION = "needPublication";
    /**
     * The value is spelled availableWorkFlows with a capital F, while WITH_WORKFLOW holds
     * withWorkflow; string matching must use the exact casing.
     */
    public static final String AVAILABLE_WORKFLOWS = "availableWorkFlows";
    public static final String PUBLISH = "publish";
    public static final String WITH_WORKFLOW = "withWorkflow";
    public static final String FALLBACK = "fallback";

}
