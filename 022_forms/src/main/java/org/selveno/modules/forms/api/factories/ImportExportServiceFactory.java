/*
 * HK2 factory whose provide returns the ImportExportService fetched from the SpringBeansAccess
 * singleton on every call. Its dispose does nothing with the instance.
 */
package org.selveno.modules.forms.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.forms.api.SpringBeansAccess;
import org.selveno.services.importexport.ImportExportService;

public class ImportExportServiceFactory implements Factory<ImportExportService> {

    @Override
    public ImportExportService provide() {
        return SpringBeansAccess.getInstance().getImportExportService();
    }

    @Override
    public void dispose(ImportExportService importExportBaseService) {
        // no action
    }
}
