/*
 * Stand-in of the platform: the criteria of one search (what the search form sends): terms, where to search
 * (sites, languages, paths), filters on authors, dates, file type, node type and properties, orderings, paging, and
 * the facets with the values chosen in them.
 */
package org.selveno.services.search;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class SearchCriteria {

    private boolean siteSearch = true;
    private boolean fileSearch;
    private long offset;
    private long limit;
    private final CommaSeparatedMultipleValue languages = new CommaSeparatedMultipleValue();
    private final CommaSeparatedMultipleValue sites = new CommaSeparatedMultipleValue();
    private final HierarchicalValue filePath = new HierarchicalValue();
    private final HierarchicalValue pagePath = new HierarchicalValue();
    private final List<Term> terms = new ArrayList<>();
    private final List<Ordering> orderings = new ArrayList<>();
    private String createdBy;
    private String lastModifiedBy;
    private DateValue created;
    private DateValue lastModified;
    private String fileType;
    private String nodeType;
    private final Map<String, Map<String, NodeProperty>> properties = new LazyMap<>(() -> new LazyMap<>(NodeProperty::new));
    private final List<BaseFacetDefinition> facetDefinitions = new ArrayList<>();
    private final Map<String, Map<String, FacetValue>> activeFacetValues = new HashMap<>();

    public boolean isSiteSearch() {
        return siteSearch;
    }

    public void setSiteSearch(boolean siteSearch) {
        this.siteSearch = siteSearch;
    }

    public boolean isFileSearch() {
        return fileSearch;
    }

    public void setFileSearch(boolean fileSearch) {
        this.fileSearch = fileSearch;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public CommaSeparatedMultipleValue getLanguages() {
        return languages;
    }

    public CommaSeparatedMultipleValue getSites() {
        return sites;
    }

    public HierarchicalValue getFilePath() {
        return filePath;
    }

    public HierarchicalValue getPagePath() {
        return pagePath;
    }

    public List<Term> getTerms() {
        return terms;
    }

    public List<Ordering> getOrderings() {
        return orderings;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public DateValue getCreated() {
        return created;
    }

    public void setCreated(DateValue created) {
        this.created = created;
    }

    public DateValue getLastModified() {
        return lastModified;
    }

    public void setLastModified(DateValue lastModified) {
        this.lastModified = lastModified;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    /** The property criteria by node type, then by property name; a missing entry is created empty. */
    public Map<String, Map<String, NodeProperty>> getProperties() {
        return properties;
    }

    /** The property criteria that are set. */
    public List<NodeProperty> getPropertiesAll() {
        List<NodeProperty> all = new ArrayList<>();
        properties.values().forEach(byName -> byName.values().stream().filter(p -> !p.isEmpty()).forEach(all::add));
        return all;
    }

    public List<BaseFacetDefinition> getFacetDefinitions() {
        return facetDefinitions;
    }

    /** The values chosen in the facets, by facet id, then by value name ("value"). */
    public Map<String, Map<String, FacetValue>> getActiveFacetValues() {
        return activeFacetValues;
    }

    /** A map whose missing entries are created on first read. */
    private static final class LazyMap<V> extends LinkedHashMap<String, V> {
        private static final long serialVersionUID = 1L;
        private final transient Supplier<V> factory;

        LazyMap(Supplier<V> factory) {
            this.factory = factory;
        }

        @Override
        public V get(Object key) {
            return computeIfAbsent((String) key, k -> factory.get());
        }
    }

    /** Values given as one comma-separated text. */
    public static class CommaSeparatedMultipleValue {
        private String value;

        public boolean isEmpty() {
            return value == null || value.trim().isEmpty();
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String[] getValues() {
            return isEmpty() ? new String[0] : value.trim().split("\\s*,\\s*");
        }
    }

    /** Paths, each with or without what lies below it. */
    public static class HierarchicalValue extends CommaSeparatedMultipleValue {
        private boolean includeChildren;

        public boolean isIncludeChildren() {
            return includeChildren;
        }

        public void setIncludeChildren(boolean includeChildren) {
            this.includeChildren = includeChildren;
        }
    }

    /** Searched text, how its words match and in which fields. */
    public static class Term {
        public enum MatchType {
            ANY_WORD, ALL_WORDS, EXACT_PHRASE, WITHOUT_WORDS, AS_IS, EXACT_PROPERTY_VALUE, NO_EXACT_PROPERTY_VALUE
        }

        /** The fields a term is searched in; none set means all content. */
        public static class SearchFields {
            private boolean siteContent;
            private boolean fileContent;
            private boolean title;
            private boolean description;
            private boolean keywords;
            private boolean tags;
            private boolean filename;

            public boolean isSiteContent() {
                return siteContent;
            }

            public void setSiteContent(boolean siteContent) {
                this.siteContent = siteContent;
            }

            public boolean isFileContent() {
                return fileContent;
            }

            public void setFileContent(boolean fileContent) {
                this.fileContent = fileContent;
            }

            public boolean isTitle() {
                return title;
            }

            public void setTitle(boolean title) {
                this.title = title;
            }

            public boolean isDescription() {
                return description;
            }

            public void setDescription(boolean description) {
                this.description = description;
            }

            public boolean isKeywords() {
                return keywords;
            }

            public void setKeywords(boolean keywords) {
                this.keywords = keywords;
            }

            public boolean isTags() {
                return tags;
            }

            public void setTags(boolean tags) {
                this.tags = tags;
            }

            public boolean isFilename() {
                return filename;
            }

            public void setFilename(boolean filename) {
                this.filename = filename;
            }
        }

        private String term;
        private MatchType match = MatchType.AS_IS;
        private boolean applyFilter;
        private final SearchFields fields = new SearchFields();

        public Term() {
        }

        public Term(String term, MatchType match) {
            this.term = term;
            this.match = match;
        }

        public String getTerm() {
            return term;
        }

        public void setTerm(String term) {
            this.term = term;
        }

        public boolean isEmpty() {
            return term == null || term.trim().isEmpty();
        }

        public boolean isApplyFilter() {
            return applyFilter;
        }

        public void setApplyFilter(boolean applyFilter) {
            this.applyFilter = applyFilter;
        }

        public MatchType getMatch() {
            return match;
        }

        public void setMatch(MatchType match) {
            this.match = match;
        }

        public SearchFields getFields() {
            return fields;
        }
    }

    /** A sort of the results: by score or by a property. */
    public static class Ordering {
        public enum Operand {
            SCORE, PROPERTY
        }

        public enum Order {
            ASCENDING, DESCENDING
        }

        private final Operand operand;
        private final String propertyName;
        private final Order order;

        public Ordering(Operand operand, String propertyName, Order order) {
            this.operand = operand;
            this.propertyName = propertyName;
            this.order = order;
        }

        public Operand getOperand() {
            return operand;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public Order getOrder() {
            return order;
        }
    }

    /** A time span: a preset one, or from and to dates (RANGE). */
    public static class DateValue {
        public enum Type {
            ANYTIME, TODAY, LAST_WEEK, LAST_MONTH, LAST_THREE_MONTHS, LAST_SIX_MONTHS, RANGE
        }

        private final Type type;
        private final Date from;
        private final Date to;

        public DateValue(Type type, Date from, Date to) {
            this.type = type;
            this.from = from;
            this.to = to;
        }

        public Type getType() {
            return type;
        }

        public Date getFromAsDate() {
            return from;
        }

        public Date getToAsDate() {
            return to;
        }
    }

    /** The categories of a category criterion. */
    public static class CategoryValue extends HierarchicalValue {
    }

    /** A criterion on a property of a node type. */
    public static class NodeProperty {
        public enum Type {
            CATEGORY, DATE, TEXT, BOOLEAN
        }

        private String nodeType;
        private String name;
        private Type type = Type.TEXT;
        private boolean multiple;
        private boolean constrained;
        private Term.MatchType match = Term.MatchType.AS_IS;
        private String[] values;
        private final CategoryValue categoryValue = new CategoryValue();
        private DateValue dateValue;

        public boolean isEmpty() {
            switch (type) {
                case CATEGORY:
                    return categoryValue.isEmpty();
                case DATE:
                    return dateValue == null;
                default:
                    return values == null || values.length == 0;
            }
        }

        public String getNodeType() {
            return nodeType;
        }

        public void setNodeType(String nodeType) {
            this.nodeType = nodeType;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public boolean isMultiple() {
            return multiple;
        }

        public void setMultiple(boolean multiple) {
            this.multiple = multiple;
        }

        public boolean isConstrained() {
            return constrained;
        }

        public void setConstrained(boolean constrained) {
            this.constrained = constrained;
        }

        public Term.MatchType getMatch() {
            return match;
        }

        public void setMatch(Term.MatchType match) {
            this.match = match;
        }

        public String[] getValues() {
            return values;
        }

        public String getValue() {
            return values != null && values.length > 0 ? values[0] : null;
        }

        public void setValues(String[] values) {
            this.values = values;
        }

        public CategoryValue getCategoryValue() {
            return categoryValue;
        }

        public DateValue getDateValue() {
            return dateValue;
        }

        public void setDateValue(DateValue dateValue) {
            this.dateValue = dateValue;
        }
    }

    /** A facet of the search, with the extra fields of its kind. */
    public static class BaseFacetDefinition {
        private final String id;
        private final Map<String, Object> fields = new HashMap<>();

        public BaseFacetDefinition(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public Object getField(String name) {
            return fields.get(name);
        }

        public void setField(String name, Object value) {
            fields.put(name, value);
        }
    }

    /** The values chosen in a facet. */
    public static class FacetValue {
        private final String[] values;

        public FacetValue(String... values) {
            this.values = values;
        }

        public boolean isEmpty() {
            return values == null || values.length == 0;
        }

        public String getValue() {
            return isEmpty() ? null : values[0];
        }

        public String[] getValues() {
            return values;
        }
    }
}
