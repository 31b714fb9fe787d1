package org.selveno.modules.forms.elasticsearch.resultsprovider;

import java.util.ArrayList;
import java.util.List;

import org.selveno.modules.forms.api.ResultsProviderService;
import org.osgi.service.component.annotations.Component;

/**
 * Form Results Provider for Elasticsearch backend
 */
@Component(
        service = {ResultsProviderService.class},
        immediate = true
)
public class ElasticsearchResultsProvider implements ResultsProviderService {

    /**
     * Gets the external Elasticsearch API names
     *
     * @return List of Elasticsearch API names
     */
    @Override
    public List<String> getApiNames() {
        List<String> apiList = new ArrayList<>();
        apiList.add("elasticsearchResults");
        return apiList;
    }

    /**
     * Gets the Forms Backend type
     *
     * @return Backendtype
     */
    @Override
    public String getBackendType() {
        return "ELASTICSEARCH";
    }
}
