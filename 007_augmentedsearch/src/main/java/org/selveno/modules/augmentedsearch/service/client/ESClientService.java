/*
 * Runs callbacks against an Elasticsearch client only after a successful ping, so each operation
 * first confirms that the cluster answers. Reads get one attempt and pass connection failures to
 * the caller. Writes are allowed only on processing nodes; after a failed first attempt they mail
 * the administrator and block in a retry loop until the callback succeeds. The retry loop runs on
 * its own single-thread executor, and its future is kept in a static field so that
 * stopCurrentOperation can interrupt it from any thread.
 */
package org.selveno.modules.augmentedsearch.service.client;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.selveno.api.settings.SettingsBean;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.services.mail.MailService;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client service API to process ElasticSearch request. service to process request to Elasticsearch, it's possible to make queueRequests and retrieve.
 * If an error occurs on a write operation, it's ran again until it work, using the configured wait strategy.
 */
@Component(service = ESClientService.class, immediate = true)
public class ESClientService {

    private static final Logger logger = LoggerFactory.getLogger(ESClientService.class);

    private SettingsBean settingsBean;
    private ESSettingsService esSettingsService;
    private ESConfig esConfig;
    /**
     * Guards currentOperation; both are static, so every instance of the class shares them.
     */
    private final static Object currentOperationLock = new Object();
    /**
     * Future of the retry loop now running, or null when none is; retryExecuteCallback sets and
     * clears it, and stopCurrentOperation reads it.
     */
    private static Future currentOperation;
    private MailService mailService;
    private String emailTemplate;

    @Activate
    public void activate() {
        // Default template for the admin alert mail; a later setEmailTemplate call replaces it.
        emailTemplate = "augmentedsearch:/mails/templates/body.vm";
    }

    @Reference(service = MailService.class)
    public void setMailService(MailService mailService) {
        this.mailService = mailService;
    }

    @Reference(service = ESSettingsService.class)
    public void setEsSettingsService(ESSettingsService esSettingsService) {
        this.esSettingsService = esSettingsService;
    }

    @Reference(service = ESConfig.class)
    public void setEsConfig(ESConfig esConfig) {
        this.esConfig = esConfig;
    }

    @Reference(service = SettingsBean.class)
    public void setSettingsBean(SettingsBean settingsBean) {
        this.settingsBean = settingsBean;
    }

    public ESConfig getEsConfig() {
        return esConfig;
    }

    /**
     * Makes a single attempt with no retry and no processing-node check, so
     * ESNotConnectedException or ESNotConfiguredException reaches the caller directly.
     */
    public <X> X doReadInElasticSearch(ESCallback<X> callback) throws ESNotConnectedException, ESNotConfiguredException {
        return doExecuteInElasticSearch(callback);
    }

    /**
     * To process a request to ES, it will retry until the call pass, with the configured wait strategy.
     * All operations are executed using a blocking queueRequests.
     */
    public synchronized <X> X doWriteInElasticSearch(ESCallback<X> callback) {

        // Checked before any attempt, so a non-processing node sends nothing to Elasticsearch.
        if (!settingsBean.isProcessingServer()) {
            throw new IllegalStateException("It's not possible to queueRequests write operations in ElasticSearch from a non processing node");
        }

        // The method is synchronized on the instance, so a write stuck in the retry loop holds the
        // lock, and every other write through this instance waits until that one succeeds or is
        // stopped.
        try {
            return doExecuteInElasticSearch(callback);
        } catch (ESNotConnectedException | NoNodeAvailableException | ClusterBlockException | ESNotConfiguredException e) {
            logger.error("ElasticSearch connection have been lost, because of " + e.getClass().getSimpleName() + ": " + e.getMessage() +
                    ". Will retry to queueRequests last operation until connection is back using configured retry strategy");
            // Here there is an exception, so we try to reconnect to ES with the retry strategy, and then do the callback
            sendMailtoAdmin(e.getMessage());

            // Here a 1 thread pool is used, so other queueRequests in ES will side until the result is available
            return retryExecuteCallback(callback, esSettingsService, esConfig);
        }
    }

    /**
     * Returns the callback result only if ping returns true; a false ping or a failed ping both
     * become ESNotConnectedException, and the callback is not run in either case.
     */
    private <X> X doExecuteInElasticSearch(ESCallback<X> callback) throws ESNotConnectedException, ESNotConfiguredException {
        RestHighLevelClient client = esSettingsService.getClient();
        try {
            // Check if connection is open, if not it raise an exception
            boolean exists = client.ping(RequestOptions.DEFAULT);
            if (exists) {
                return callback.execute(client);
            } else {
                throw new ESNotConnectedException("Elasticsearch did not answer to ping");
            }
        } catch (IOException e) {
            // Only ping can raise IOException here, since execute declares only
            // ESNotConfiguredException.
            throw new ESNotConnectedException("Elasticsearch is not responding to ping");
        }
    }

    /**
     * Interrupts the worker thread of the registered retry loop; when no loop is registered, it
     * does nothing.
     */
    public static void stopCurrentOperation() {
        synchronized (currentOperationLock) {
            if (currentOperation != null) {
                logger.info("ElasticSearch operation will be cancelled");
                currentOperation.cancel(true);
            }
        }
    }

    /**
     * Service call when to use to handle error of connection and make a retry action if connection is not yet back.
     */
    private static <X> X retryExecuteCallback(ESCallback<X> callback, ESSettingsService settingsService, ESConfig esConfig) {
        // Each call gets a new executor, which the finally block shuts down, so no worker thread
        // outlives the call.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<X> future = executor.submit(() -> {
            // ESNotConfiguredException is not in this list. After the first failure it ends the
            // loop, and get() then reports it as SelvenoRuntimeException.
            Retryer<X> retryer = RetryerBuilder.<X>newBuilder()
                    .retryIfExceptionOfType(ESNotConnectedException.class)
                    .retryIfExceptionOfType(NoNodeAvailableException.class)
                    .retryIfExceptionOfType(ClusterBlockException.class)
                    .withWaitStrategy(esConfig.getWaitStrategy())
                    .withStopStrategy(StopStrategies.neverStop())
                    .build();
            try {
                // Each attempt asks settingsService for the client again and pings it before
                // running the callback, so the callback runs only once the cluster answers.
                return retryer.call(() -> {
                    RestHighLevelClient client = settingsService.getClient();
                    boolean exists = client.ping(RequestOptions.DEFAULT);

                    if (exists) {
                        X result = callback.execute(client);
                        logger.info("ElasticSearch operation retry was successful, ES connection is back to normal");
                        return result;

                    } else {
                        throw new ESNotConnectedException("Elasticsearch is not responding to ping");
                    }
                });
            } catch (ExecutionException | RetryException e) {
                // Exceptions outside the retry list come out of retryer.call wrapped in
                // ExecutionException; rethrowing them fails the future, and get() below then sees
                // that failure as an ExecutionException.
                throw new SelvenoRuntimeException(e.getMessage(), e);
            }
        });

        // The future is registered only after submit, so a stopCurrentOperation call made before
        // this point finds nothing to cancel.
        synchronized (currentOperationLock) {
            currentOperation = future;
        }

        try {
            // Blocks the calling thread until the loop returns; because the stop strategy never
            // stops, this waits for as long as the cluster stays unreachable.
            return (X) future.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new SelvenoRuntimeException("ElasticSearch retry loop have been interrupted, You may have to do a full re indexation after seeing this error, ElasticSearch index could be inconsistent.\n" + e.getMessage());
        } finally {
            // Cleared whether the loop succeeded, failed or was interrupted, so a later
            // stopCurrentOperation does not cancel a finished future.
            synchronized (currentOperationLock) {
                currentOperation = null;
            }
            executor.shutdownNow();
        }
    }

    public MailService getMailService() {
        return mailService;
    }

    public void setEmailTemplate(String emailTemplate) {
        this.emailTemplate = emailTemplate;
    }

    /**
     * Subclasses put the Elasticsearch work in doInES; the outer class calls it through the
     * private execute, which nested-class access permits.
     */
    public abstract static class ESCallback<X> {

        protected abstract X doInES(RestHighLevelClient client) throws ESNotConfiguredException;

        private X execute(RestHighLevelClient client) throws ESNotConfiguredException {
            return doInES(client);
        }
    }

    private void sendMailtoAdmin(String message) {
        // When the mail service is disabled, no mail is built or sent.
        if (mailService.isEnabled()) {
            String sender = mailService.defaultSender();
            String admin = mailService.defaultRecipient();
            Map<String, Object> bindings = new HashMap<>();
            bindings.put("exceptionMessage", message);
            try {
                Locale locale = Locale.getDefault();
                mailService.sendMessageWithTemplate(emailTemplate, bindings, admin, sender, "", "", locale, "Augmented Search");
            } catch (Exception e) {
                logger.warn("Error when sending mail", e);
            }
        } else {
            logger.debug("Will not send email to Admin as the mail service is disabled");
        }
    }
}
