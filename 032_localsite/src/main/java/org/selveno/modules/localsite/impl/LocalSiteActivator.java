/*
 * Wires localized-copy synchronization on a processing server. Activation starts a Camel SEDA
 * route feeding LocalSiteSyncProcessor, then registers a JCR listener whose event batches are
 * queued onto that route through the producer template. The route must come first, because sending
 * needs that template. Deactivation reverses the steps: it unregisters the listener, stores the
 * journal revision and stops the route. On every node, activation also makes publication skip
 * loc:source when collecting references.
 */
package org.selveno.modules.localsite.impl;

import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelContext;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.Route;
import org.apache.camel.builder.RouteBuilder;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.localsite.LocalSiteService;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.events.JournalEventReader;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.settings.SettingsBean;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class LocalSiteActivator {

    private static final Logger logger = LoggerFactory.getLogger(LocalSiteActivator.class);

    /**
     * SEDA is an in-memory queue, so sending returns before the processor runs.
     */
    private static final String CAMEL_SYNCHRONIZATION_ENDPOINT = "seda:performLocalSiteSynchronization";
    /**
     * Header name under which the events list travels, shared with code in this package.
     */
    static final String CAMEL_SYNCHRONIZATION_HEADER = "events";
    private static final String CAMEL_SYNCHRONIZATION_ROUTE = "localSiteSynchronizeRoute";
    /**
     * Time in seconds for the Camel route to shutdown.
     */
    private static final int CAMEL_SYNCHRONIZATION_ROUTE_SHUTDOWN = 120;

    private JournalEventReader journalEventReader;

    private ProducerTemplate camelProducerTemplate;

    private JCRLocalSiteListener listener;

    private LocalSiteService service;

    private String bundleSymbolicName;

    private CamelContext camelContext;

    private SelvenoTemplateManagerService selvenoTemplateManagerService;

    private JCRPublicationService publicationService;

    @Reference(service = JournalEventReader.class)
    public void bindJournalEventReader(JournalEventReader journalEventReader) {
        this.journalEventReader = journalEventReader;
    }

    @Reference(service = JCRPublicationService.class)
    public void bindPublicationService(JCRPublicationService publicationService) {
        this.publicationService = publicationService;
    }

    @Reference(service = CamelContext.class)
    public void bindCamelContext(CamelContext camelContext) {
        this.camelContext = camelContext;
    }

    @Reference(service = SelvenoTemplateManagerService.class)
    public void bindSelvenoTemplateManagerService(SelvenoTemplateManagerService selvenoTemplateService) {
        this.selvenoTemplateManagerService = selvenoTemplateService;
    }

    @Reference(service = LocalSiteService.class)
    public void bindService(LocalSiteService service) {
        this.service = service;
    }

    @Activate
    public void activate(BundleContext bundleContext) {
        // Delegates with the bundle's symbolic name, which also keys the journal revision.
        activate(bundleContext.getBundle().getSymbolicName());
    }

    @Deactivate
    public void deactivate() {

        // Only processing servers start the route and listener, so only they tear them down.
        if (SettingsBean.getInstance().isProcessingServer()) {
            // The listener is removed before the route stops, so no new batch is sent to a stopped
            // route.
            unregisterJcrListeners();
            // Storing the revision here lets the next activation replay only the events that come
            // after it.
            journalEventReader.rememberLastProcessedJournalRevision(bundleSymbolicName);
            stopCamelRoute();
        }
    }

    public void activate(String bundleSymbolicName) {
        this.bundleSymbolicName = bundleSymbolicName;
        // we configure the loc:source property to be skipped for references when doing publications
        publicationService.addPropertiesToSkipForReferences("loc:source");

        logger.info("Starting service...");

        if (SettingsBean.getInstance().isProcessingServer()) {
            // Route first, then listeners, because produceAsynchronousSynchronization dereferences
            // camelProducerTemplate.
            startCamelRoute();
            registerJcrListeners();
        }

        logger.info("...service started");
    }

    private void startCamelRoute() {
        if (camelContext == null) {
            throw new IllegalStateException("Apache Camel context is not present. Cannot start route.");
        }
        // Removes any existing route with this id, so restarting does not add a second route under
        // the same id.
        stopCamelRoute();
        try {
            // The bound service must be a LocalSiteServiceImpl. Otherwise the cast fails inside
            // the try and surfaces as a SelvenoRuntimeException.
            final Processor processor = new LocalSiteSyncProcessor((LocalSiteServiceImpl) service);
            camelContext.addRoutes(new RouteBuilder() {
                @Override
                public void configure() {
                    from(CAMEL_SYNCHRONIZATION_ENDPOINT).routeId(CAMEL_SYNCHRONIZATION_ROUTE).process(processor);
                }
            });
        } catch (Exception e) {
            throw new SelvenoRuntimeException("Unable to start Local site synchronization camel route", e);
        }
        // Created only after the route exists; every batch from the listener is sent through this
        // template.
        camelProducerTemplate = camelContext.createProducerTemplate();
    }

    private void stopCamelRoute() {
        if (camelContext != null) {
            try {
                Route route = camelContext.getRoute(CAMEL_SYNCHRONIZATION_ROUTE);
                if (route != null) {
                    // Stops with a timeout of CAMEL_SYNCHRONIZATION_ROUTE_SHUTDOWN seconds (120)
                    // before the route is removed.
                    camelContext.stopRoute(CAMEL_SYNCHRONIZATION_ROUTE, CAMEL_SYNCHRONIZATION_ROUTE_SHUTDOWN, TimeUnit.SECONDS);
                    camelContext.removeRoute(CAMEL_SYNCHRONIZATION_ROUTE);
                }
                if (camelProducerTemplate != null) {
                    camelProducerTemplate.stop();
                    camelProducerTemplate = null;
                }
            } catch (Exception e) {
                throw new SelvenoRuntimeException("Unable to stop Local site synchronization Camel route", e);
            }
        }
    }

    /**
     * Synchronized, so batches from concurrent listener calls are sent one at a time. The body is
     * empty and the events ride in the header.
     */
    synchronized void produceAsynchronousSynchronization(JCRLocalSiteEvents events) {
        camelProducerTemplate.sendBodyAndHeader(CAMEL_SYNCHRONIZATION_ENDPOINT, "", CAMEL_SYNCHRONIZATION_HEADER, events);
    }

    private void registerJcrListeners() {
        // Unregistering first keeps at most one listener active.
        unregisterJcrListeners();
        logger.info("Registering JCR listeners");
        listener = new JCRLocalSiteListener(this);
        // Events since the last stored revision are replayed into the new listener, then the
        // current revision is stored before live registration.
        journalEventReader.replayMissedEvents(listener, bundleSymbolicName);
        journalEventReader.rememberLastProcessedJournalRevision(bundleSymbolicName);

        selvenoTemplateManagerService.getTemplatePackageRegistry().handleJCREventListener(listener, true);
    }

    private void unregisterJcrListeners() {
        if (listener != null) {
            logger.info("Unregistering JCR listener");
            selvenoTemplateManagerService.getTemplatePackageRegistry().handleJCREventListener(listener, false);
            listener = null;
        }
    }
}
