/*
 * Rewrites rendered markup so that each editable area marked with the marketing toolbar marker
 * inherits the nodetypes and referenceTypes constraints of the template div enclosing it. For each
 * marker, the marker is removed, the nearest preceding template div is taken as the inner area and
 * the one before that as the outer area, and the outer's attribute values replace the inner's.
 * Markers are handled one at a time until none remain, then the rewritten markup continues down
 * the chain.
 */
package org.selveno.modules.marketingfactory.filters;

import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;

/**
 * this filter will correctly set editable areas constraint based on their location in an optimization test page.
 */
public class WemVariantConstraintFilter extends AbstractFilter {

    public static final String MARKETING_EDIT_TOOLBAR = "<!-- marketing-editToolbar-with-constraint -->";
    public static final String NODETYPES = "nodetypes=\"";
    public static final String REFTYPES = "referenceTypes=\"";

    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {

        // A mutable copy lets markers be deleted and values replaced in place.
        StringBuilder sb = new StringBuilder(previousOut);

        int index;
        // Each pass deletes one marker, so the loop runs once per marker.
        while ( (index = sb.indexOf(MARKETING_EDIT_TOOLBAR)) > -1 ) {
            // consume marker
            sb.delete(index, index+MARKETING_EDIT_TOOLBAR.length());

            // nodetypes
            int innerTagIndex = sb.lastIndexOf("<div class=\"selveno-template-gxt\"", index);
            // Searching from one before the inner tag skips the inner div and finds the one
            // preceding it.
            int outerTagIndex = sb.lastIndexOf("<div class=\"selveno-template-gxt\"", innerTagIndex-1);
            int start = sb.indexOf(NODETYPES, outerTagIndex) + NODETYPES.length();
            int end = sb.indexOf("\"", start);
            // Example: an outer div with nodetypes="a b" and an inner div with nodetypes="c" leave
            // the inner reading nodetypes="a b"; the surrounding quotes are kept.
            String constraintValue = sb.substring(start, end);
            start = sb.indexOf(NODETYPES, innerTagIndex) + NODETYPES.length();
            end = sb.indexOf("\"", start);
            sb.replace(start, end, constraintValue);

            // reftypes
            start = sb.indexOf(REFTYPES, outerTagIndex) + REFTYPES.length();
            end = sb.indexOf("\"", start);
            constraintValue = sb.substring(start, end);
            start = sb.indexOf(REFTYPES, innerTagIndex) + REFTYPES.length();
            end = sb.indexOf("\"", start);
            sb.replace(start, end, constraintValue);
        }

        return super.execute(sb.toString(), renderContext, resource, chain);
    }

}
