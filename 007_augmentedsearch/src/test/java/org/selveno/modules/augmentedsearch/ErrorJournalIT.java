/*
 * Imports the empty site eta once and makes it indexable, then checks the journal of indexation
 * errors stored below /sites/eta/augmentedSearchErrors. One test records an error through the
 * service's scheduled job, then fills the journal straight through ErrorHandler to show it stays
 * capped at 500 messages. The other test switches recordErrorsInJCR off through ConfigurationAdmin
 * and waits for the journal node to disappear. The messages helper reads each child's errorMessage
 * property.
 */
package org.selveno.modules.augmentedsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.system;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.waitUntil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.selveno.modules.augmentedsearch.indexer.error.ErrorHandler;
import org.selveno.modules.augmentedsearch.indexer.error.extractor.SimpleExtractor;
import org.selveno.osgi.BundleUtils;

/** The error journal: indexation errors become messages below the site's augmentedSearchErrors node. */
class ErrorJournalIT {

    @BeforeAll
    static void start() throws Exception {
        BehindTheLicenceCheck.start();
        BehindTheLicenceCheck.importSite("<eta xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " jcr:primaryType='jnt:virtualsite' j:languages='en' j:inactiveLiveLanguages=''/>");
        // addSite also creates augmentedSearchErrors under systemsite if it is missing.
        BehindTheLicenceCheck.addSite("eta");
    }

    @Test
    void theJobRecordsErrorsAndTheJournalKeepsTheLast500() throws Exception {
        // the RAM scheduler's ErrorHandlerJob, at the start of the next minute
        BehindTheLicenceCheck.esService().recordErrorInJCR(List.of(new SimpleExtractor("/sites/eta/home", "mapping failed")));
        // The job runs only when the scheduler fires, so the test polls for the message for up to
        // a minute.
        waitUntil("the error recorded", () -> messages().contains("mapping failed"));

        ErrorHandler journal = BundleUtils.getOsgiService(ErrorHandler.class, null);
        // 499 copies plus the one message already recorded make exactly 500, which reaches the
        // cap.
        journal.recordErrors(Map.of("eta", Collections.nCopies(499, "old")));
        assertEquals(500, messages().size());
        // Three more messages on top of 500 leave the size at 500, so three stored messages must
        // give way while all three new ones are present.
        journal.recordErrors(Map.of("eta", List.of("new 1", "new 2", "new 3")));
        List<String> messages = messages();
        assertEquals(500, messages.size());
        assertTrue(messages.containsAll(List.of("new 1", "new 2", "new 3")), messages.toString());
    }

    @Test
    void turningTheJournalOffPurgesIt() throws Exception {
        BundleUtils.getOsgiService(ErrorHandler.class, null).recordErrors(Map.of("eta", List.of("to purge")));
        Configuration configuration = BundleUtils.getOsgiService(ConfigurationAdmin.class, null)
                .getConfiguration("org.selveno.modules.augmentedsearch", "?");
        Dictionary<String, Object> properties = configuration.getProperties();
        try {
            // The property is written as the string "false" and pushed with update, which delivers
            // the new configuration to the module.
            properties.put("recordErrorsInJCR", "false");
            configuration.update(properties);
            // The callback's result comes back as an Object, so it is cast to boolean before being
            // negated.
            waitUntil("the journal purged", () -> !(boolean) system(session -> session.nodeExists("/sites/eta/augmentedSearchErrors")));
        } finally {
            // The journal is switched back on in finally because JUnit does not fix test order,
            // and the other test needs recording enabled.
            properties.put("recordErrorsInJCR", "true");
            configuration.update(properties);
        }
    }

    /**
     * An absent journal node gives an empty list instead of an error, so waitUntil can keep
     * polling before the first message is written.
     */
    private static List<String> messages() throws Exception {
        return system(session -> {
            List<String> messages = new ArrayList<>();
            if (session.nodeExists("/sites/eta/augmentedSearchErrors")) {
                for (NodeIterator nodes = session.getNode("/sites/eta/augmentedSearchErrors").getNodes(); nodes.hasNext();) {
                    Node node = nodes.nextNode();
                    messages.add(node.getProperty("errorMessage").getString());
                }
            }
            return messages;
        });
    }
}
