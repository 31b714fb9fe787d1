package org.selveno.modules.elasticsearch.service.client;

import java.util.concurrent.ExecutionException;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategy;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.client.transport.TransportClient;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.elasticsearch.ESNotConnectedException;
import org.selveno.modules.elasticsearch.settings.ESConfig;
import org.selveno.modules.elasticsearch.settings.ESNotConfiguredException;
import org.selveno.modules.elasticsearch.settings.ESSettingsService;

/**
 * Runs calls on the client of the configured connection. Reads fail at once when there is no connection; writes
 * wait for the connection (with the configured wait strategy) until they pass or stopCurrentOperation is called.
 */
public class ESClientService {

    private static volatile long stoppedAt;

    private ESSettingsService esSettingsService;
    private ESConfig esConfig;

    /** Calls back with the client of the configured connection. */
    public abstract static class ESCallback<X> {
        protected abstract X doInES(TransportClient client);
    }

    public <X> X doReadInElasticSearch(ESCallback<X> callback) throws ESNotConnectedException {
        return callback.doInES(esSettingsService.getClient());
    }

    /**
     * Retries while the connection is missing or its node unreachable; any other failure is thrown at once.
     */
    public <X> X doWriteInElasticSearch(ESCallback<X> callback) {
        long startedAt = System.nanoTime();
        StopStrategy stopWhenAsked = failedAttempt -> stoppedAt > startedAt;
        try {
            return RetryerBuilder.<X>newBuilder()
                    .retryIfException(e -> e instanceof ESNotConnectedException || e instanceof NoNodeAvailableException)
                    .withWaitStrategy(esConfig.getWaitStrategy()).withStopStrategy(stopWhenAsked).build()
                    .call(() -> callback.doInES(esSettingsService.getClient()));
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new SelvenoRuntimeException(e.getCause());
        } catch (RetryException | ESNotConfiguredException e) {
            throw new SelvenoRuntimeException("Elasticsearch operation abandoned", e);
        }
    }

    /** Makes the writes waiting for a connection give up. */
    public static void stopCurrentOperation() {
        stoppedAt = System.nanoTime();
    }

    public void setEsSettingsService(ESSettingsService esSettingsService) {
        this.esSettingsService = esSettingsService;
    }

    public void setEsConfig(ESConfig esConfig) {
        this.esConfig = esConfig;
    }
}
