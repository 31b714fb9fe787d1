package org.selveno.modules.jexperience.tag;

import java.util.Calendar;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;

/**
 * Functions of the module's pages about experiences.
 */
public final class WemFunctions {

    private WemFunctions() {
    }

    /** An optimization test runs when it is active and today lies between its start and end dates, where set. */
    public static Boolean isOptimizationActive(JCRNodeWrapper node) throws RepositoryException {
        if (!node.hasProperty("wem:active") || !node.getProperty("wem:active").getBoolean()) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        if (node.hasProperty("wem:startsOn") && now.before(node.getProperty("wem:startsOn").getDate())) {
            return false;
        }
        return !node.hasProperty("wem:endsOn") || !now.after(node.getProperty("wem:endsOn").getDate());
    }
}
