/*
 * Restricts a wrapper render filter to resources whose node sits directly under a
 * wemmix:personalizedList node.
 */
package org.selveno.modules.jexperience.filters;

import javax.jcr.RepositoryException;

import org.selveno.services.render.filter.WrapperFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WrapEditItemFilter extends WrapperFilter {
    public static final Logger logger = LoggerFactory.getLogger(WrapEditItemFilter.class);

    public WrapEditItemFilter() {
        // A RepositoryException from the node or parent lookup is logged and treated as no match.
        addCondition((renderContext, resource) -> {
            try {
                return resource.getNode().getParent().isNodeType("wemmix:personalizedList");
            } catch (RepositoryException e) {
                logger.error("Error when executing filter condition", e);
            }
            return false;
        });
    }
}
