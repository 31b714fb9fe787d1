/* Stand-in of the platform: the shared HTTP client (Apache HttpClient 5) of the platform's outgoing calls. */
package org.selveno.services.notification;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;

public class HttpClientService {

    private final CloseableHttpClient httpClient = HttpClients.createSystem();

    /** The client for that URL; the stand-in has one for every URL. */
    public CloseableHttpClient getHttpClient(String url) {
        return httpClient;
    }

    public RequestConfig.Builder getRequestConfigBuilder(CloseableHttpClient client) {
        return RequestConfig.custom();
    }
}
