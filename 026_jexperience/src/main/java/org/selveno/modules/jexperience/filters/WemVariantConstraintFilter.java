/*
 * Post-processes rendered HTML so that, for each constraint marker, the selveno-template-gxt div
 * enclosing it takes the constraints of the div around that one. Each pass removes one marker and
 * finds the two nearest template divs before it. It then copies the nodetypes value and then the
 * referenceTypes value from the outer div into the inner one.
 */
package org.selveno.modules.jexperience.filters;

import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;

/**
 * For each marker, the nodetypes and referenceTypes values of the outer selveno-template-gxt div are
 * copied onto the inner one just before the marker.
 */
public class WemVariantConstraintFilter extends AbstractFilter {
    
    public static final String MARKETING_EDIT_TOOLBAR = "<!-- marketing-editToolbar-with-constraint -->";
    
    public static final String NODETYPES = "nodetypes=\"";
    
    public static final String REFTYPES = "referenceTypes=\"";
    
    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        StringBuilder sb = new StringBuilder(previousOut);
        int index;
        // Each pass deletes one marker, so the loop ends once all markers are gone.
        while ((index = sb.indexOf(MARKETING_EDIT_TOOLBAR)) > -1) {
            sb.delete(index, index + MARKETING_EDIT_TOOLBAR.length());
            
            int innerTagIndex = sb.lastIndexOf("<div class=\"selveno-template-gxt\"", index);
            // Searching back from innerTagIndex - 1 skips the inner div itself and finds the div
            // opened before it.
            int outerTagIndex = sb.lastIndexOf("<div class=\"selveno-template-gxt\"", innerTagIndex - 1);
            
            int start = sb.indexOf(NODETYPES, outerTagIndex) + NODETYPES.length();
            int end = sb.indexOf("\"", start);
            String constraintValue = sb.substring(start, end);
    
            start = sb.indexOf(NODETYPES, innerTagIndex) + NODETYPES.length();
            end = sb.indexOf("\"", start);
            // The replacement can change the buffer length, so the referenceTypes positions are
            // searched again rather than reused; outer nodetypes="a b" and inner nodetypes=""
            // leave the inner as nodetypes="a b".
            sb.replace(start, end, constraintValue);
    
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
