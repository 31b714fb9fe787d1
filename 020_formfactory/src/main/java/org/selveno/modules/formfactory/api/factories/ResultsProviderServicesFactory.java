/*
 * Provides HK2 with the list of ResultsProviderService instances returned by
 * SpringBeansAccess.getInstance(), so injection points receive a List rather than one service;
 * dispose is empty.
 */
package org.selveno.modules.formfactory.api.factories;

import java.util.List;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.formfactory.api.ResultsProviderService;
import org.selveno.modules.formfactory.api.SpringBeansAccess;

public class ResultsProviderServicesFactory implements Factory<List<ResultsProviderService>> {
    @Override
    public List<ResultsProviderService> provide() {
        return SpringBeansAccess.getInstance().getResultsProviderServices();
    }

    @Override
    public void dispose(List<ResultsProviderService> resultsProviderServices) {

    }
}
