/*
 * Stand-in of the platform: the publication service. Publication itself is the host's publish action (the node and
 * its subtree cloned or updated into live, keeping identifiers and every property as it is), so the properties
 * that modules ask to be skipped when references are resolved at publication are only recorded.
 */
package org.selveno.services.content;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JCRPublicationService {

    private final Set<String> propertiesToSkipForReferences = ConcurrentHashMap.newKeySet();

    public void addPropertiesToSkipForReferences(String... names) {
        propertiesToSkipForReferences.addAll(Arrays.asList(names));
    }
}
