/*
 * Turns one tree facet bucket into the fields a client needs to show and filter a hierarchy node.
 * The constructor splits the bucket value and each segment of its slash-separated path on ###,
 * which gives a key and a display text, and it builds a regex filter from the key path.
 * setHasChildren rebuilds that filter so it stays in step with the flag.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;

import java.util.Arrays;
import java.util.stream.Collectors;

@GraphQLDescription("Children data of tree facet root value")
public class GqlTreeFacetData {

    private final String rootPath;
    private final String humanPath;
    private final String key;
    private String filter;
    private String value;
    private int count;

    private boolean hasChildren;

    public GqlTreeFacetData(String value, String path, int count, boolean hasChildren) {
        // Takes the text after ###, then turns ___ into / and %%% into >. The value must contain
        // ### with text after it, or the index 1 lookup throws.
        this.value = value.split("###")[1].replace("___", "/").replace("%%%", ">");
        this.count = count;
        this.hasChildren = hasChildren;
        // Example: path /a###Foo___Bar/b###Baz gives rootPath /a/b and humanPath /Foo/Bar/Baz;
        // segments without ### become empty pieces.
        this.rootPath = Arrays.stream(path.split("/"))
                .map(s -> s.contains("###") ? s.split("###")[0] : "")
                .collect(Collectors.joining("/"));
        this.humanPath = Arrays.stream(path.split("/"))
                .map(s -> s.contains("###") ? s.split("###")[1].replace("___", "/").replace("%%%", ">") : "")
                .collect(Collectors.joining("/"));
        this.key = value.split("###")[0];
        this.filter = String.format(hasChildren ? "reg:%s/.*" : "reg:%s",Arrays.stream(rootPath.split("/")).skip(1).map(s -> s+"[^/]*").collect(Collectors.joining("/")) );
    }

    @GraphQLField
    @GraphQLDescription("The aggregation bucket value")
    public String getValue() {
        return value;
    }

    @GraphQLField
    @GraphQLDescription("Number of documents")
    public int getCount() {
        return count;
    }

    @GraphQLField
    @GraphQLDescription("Indicate whether the tree element has any children")
    public boolean hasChildren() {
        return hasChildren;
    }

    @GraphQLField
    @GraphQLDescription("System path to be used in root path for tree facets")
    public String getRootPath() {
        return rootPath;
    }

    @GraphQLField
    @GraphQLDescription("Human Readable path")
    public String getHumanPath() {
        return humanPath;
    }

    @GraphQLField
    @GraphQLDescription("key of this facet")
    public String getKey() {
        return key;
    }

    @GraphQLField
    @GraphQLDescription("Filter expression to find matching results for this path")
    public String getFilter() {
        return filter;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
        this.filter = String.format(hasChildren ? "reg:%s/.*" : "reg:%s",Arrays.stream(rootPath.split("/")).skip(1).map(s -> s+"[^/]*").collect(Collectors.joining("/")) );
    }
}
