/* Stand-in of the platform: the labels that versions get. */
package org.selveno.ajax.gwt.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class VersioningHelper {

    private VersioningHelper() {
    }

    /** The label of a version made now in the edit workspace. */
    public static String getVersionLabelCurrent() {
        return "current_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date());
    }
}
