/*
 * Supplies HK2 with the ImportExportService returned by SpringBeansAccess.getInstance() each time
 * provide is called; dispose is empty, so HK2 releasing an instance does nothing to the service.
 */
package org.selveno.modules.formfactory.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.formfactory.api.SpringBeansAccess;
import org.selveno.services.importexport.ImportExportService;

public class ImportExportServiceFactory implements Factory<ImportExportService> {
    @Override
    public ImportExportService provide() {
        return SpringBeansAccess.getInstance().getImportExportService();
    }

    @Override
    public void dispose(ImportExportService importExportBaseService) {

    }
}
