/*
 * HK2 factory that supplies the whole list of ResultsProviderService beans as one injectable List.
 * provide reads the list from the SpringBeansAccess singleton on each call, and dispose has an
 * empty body.
 */
package org.selveno.modules.forms.api.factories;

import java.util.List;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.forms.api.ResultsProviderService;
import org.selveno.modules.forms.api.SpringBeansAccess;

public class ResultsProviderServicesFactory implements Factory<List<ResultsProviderService>> {
    @Override
    public List<ResultsProviderService> provide() {
        return SpringBeansAccess.getInstance().getResultsProviderServices();
    }

    @Override
    public void dispose(List<ResultsProviderService> resultsProviderServices) {

    }
}
