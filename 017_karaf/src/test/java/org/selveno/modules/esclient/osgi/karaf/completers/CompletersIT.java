/*
 * Starts an Elasticsearch stub node and the shared host, then registers three connector
 * configurations: two to the node and one to a port where nothing answers. Through the forms
 * connection it creates two indices before any test runs. Each test feeds a made-up command line
 * to a completer and compares the candidate list it fills. The expected lists therefore depend on
 * the connection ids and the indices set up here.
 */
package org.selveno.modules.esclient.osgi.karaf.completers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.karaf.shell.api.console.CommandLine;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.elasticsearchconnector.http.TransportClientService;
import org.selveno.osgi.FrameworkService;
import org.selveno.stubs.esconnector.ElasticsearchServer;

/** The Karaf completers of the Elasticsearch client, over two connections of the connector on one running node. */
class CompletersIT {

    @BeforeAll
    static void connections() throws Exception {
        // The port the stub answers on is taken from the return value and written into the search
        // and forms configurations below.
        int port = ElasticsearchServer.start("h1-karaf", 9610);
        SelvenoHost.shared();
        BundleContext context = FrameworkService.getBundleContext();
        ConfigurationAdmin configurationAdmin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
        // a connection to a port where no node answers
        configurationAdmin.getFactoryConfiguration("org.selveno.modules.databaseconnector.elasticsearch", "down", "?")
                .update(new Hashtable<>(Map.of("databaseId", "down", "port", "1", "clusterName", "h1-karaf")));
        // Both ids point at the running node; together with down they give the sorted list down,
        // forms, search that the first test expects.
        for (String id : List.of("search", "forms")) {
            configurationAdmin.getFactoryConfiguration("org.selveno.modules.databaseconnector.elasticsearch", id, "?")
                    .update(new Hashtable<>(Map.of("databaseId", id, "port", String.valueOf(port), "clusterName", "h1-karaf")));
        }
        // The filter selects the forms connection's TransportClientService, so waiting on it
        // ensures the configuration has become a live client before indices are created.
        ServiceTracker<TransportClientService, TransportClientService> tracker = new ServiceTracker<>(context,
                context.createFilter("(&(databaseType=ELASTICSEARCH)(databaseId=forms))"), null);
        tracker.open();
        // waitForService returns null when nothing matches within 10000 ms, which would make the
        // next line throw and fail every test.
        TransportClientService forms = tracker.waitForService(10000);
        // Both index names start with "form", so typing "forms" must keep forms-results and drop
        // form-drafts.
        forms.getTransportClient().admin().indices().prepareCreate("forms-results").get();
        forms.getTransportClient().admin().indices().prepareCreate("form-drafts").get();
        tracker.close();
    }

    /**
     * Passes a null session, so the completers exercised here must not need one; the candidates
     * keep the order the completer added them, which the assertions compare exactly.
     */
    private static List<String> complete(org.apache.karaf.shell.api.console.Completer completer, String typed) {
        List<String> candidates = new ArrayList<>();
        completer.complete(null, new Typed(typed), candidates);
        return candidates;
    }

    @Test
    void connectionIdsAreCompletedFromTheRegisteredConnections() {
        // Empty input lists every registered connection id, including the one whose node never
        // answers.
        assertEquals(List.of("down", "forms", "search"), complete(new ConnectionIDCompleter(), ""));
        assertEquals(List.of("search"), complete(new ConnectionIDCompleter(), "se"));
    }

    @Test
    void indicesAreCompletedWithTheWildcardOnlyWhenNothingIsTyped() {
        // The wildcard comes after the sorted index names, and only for empty input; with "forms"
        // typed it is absent.
        assertEquals(List.of("form-drafts", "forms-results", "*"), complete(new IndicesCompleter(), ""));
        assertEquals(List.of("forms-results"), complete(new IndicesCompleter(), "forms"));
    }

    /** The command line as Karaf's console hands it over: one argument being typed. */
    private static final class Typed implements CommandLine {
        /**
         * The only state: every accessor derives the buffer, positions and arguments from it.
         */
        private final String argument;

        Typed(String argument) {
            this.argument = argument;
        }

        /**
         * Index 1 is the typed argument in getArguments, after the command name at index 0.
         */
        public int getCursorArgumentIndex() {
            return 1;
        }

        public String getCursorArgument() {
            return argument;
        }

        public int getArgumentPosition() {
            return argument.length();
        }

        public String[] getArguments() {
            return new String[] {"es:indices", argument};
        }

        /**
         * The buffer is "es:indices " (11 characters) plus the argument, so typing "se" gives 11 +
         * 2 = 13.
         */
        public int getBufferPosition() {
            return getBuffer().length();
        }

        public String getBuffer() {
            return "es:indices " + argument;
        }
    }
}
