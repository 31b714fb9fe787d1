/*
 * Supplies tab-completion candidates for Elasticsearch connection IDs in the Karaf shell. On each
 * call it looks up the ESService through BundleUtils and reads its current connection list. It
 * then adds either every ID, or only those starting with the word under the cursor, to the
 * candidate list. Finally it hands that list to a fresh StringsCompleter, whose return value
 * becomes the result.
 */
package org.selveno.modules.esclient.osgi.karaf.completers;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;
import org.selveno.modules.esclient.services.ESService;
import org.selveno.osgi.BundleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
public class ConnectionIDCompleter implements Completer {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionIDCompleter.class);

    @Override
    public int complete(Session session, CommandLine commandLine, List<String> list) {

        ESService ESService = BundleUtils.getOsgiService(ESService.class, null);
        Collection<String> connectionIDs = ESService.listConnections();

        // With no connections, -1 tells the shell that no completion is offered.
        if (CollectionUtils.isEmpty(connectionIDs)) {
            return -1;
        }

        StringsCompleter delegate = new StringsCompleter();
        String argument = commandLine.getCursorArgument();
        if (StringUtils.isBlank(argument)) {
            list.addAll(connectionIDs);
        } else {
            for (String curr : connectionIDs) {
                // Prefix matching is case-sensitive, and a null ID never matches.
                if (StringUtils.startsWith(curr, argument)) {
                    list.add(curr);
                }
            }
        }
        return delegate.complete(session, commandLine, list);
    }
}
