/* Stand-in of the platform: a module bean that is handed its module package. */
package org.selveno.services.templates;

import org.selveno.data.templates.SelvenoTemplatesPackage;

public interface SelvenoModuleAware {

    void setSelvenoModule(SelvenoTemplatesPackage selvenoTemplatesPackage);
}
