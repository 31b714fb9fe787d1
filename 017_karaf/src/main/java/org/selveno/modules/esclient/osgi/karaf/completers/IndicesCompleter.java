/*
 * Offers Elasticsearch index names as tab-completion candidates in the Karaf shell. It fetches the
 * ESService through BundleUtils, takes the key set of its listIndices map, and returns -1 when
 * that set is empty. Otherwise it adds the matching names to the candidate list. A fresh
 * StringsCompleter then produces the result.
 */
package org.selveno.modules.esclient.osgi.karaf.completers;

import java.util.List;
import java.util.Set;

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
public class IndicesCompleter implements Completer {

    private static final Logger logger = LoggerFactory.getLogger(IndicesCompleter.class);

    @Override
    public int complete(Session session, CommandLine commandLine, List<String> list) {

        ESService ESService = BundleUtils.getOsgiService(ESService.class, null);
        Set<String> indices = ESService.listIndices().keySet();
        if (CollectionUtils.isEmpty(indices)) {
            return -1;
        }

        StringsCompleter delegate = new StringsCompleter();
        String argument = commandLine.getCursorArgument();
        if (StringUtils.isBlank(argument)) {
            list.addAll(indices);
            // The "*" wildcard is offered only when the cursor word is blank. Typing "*" matches
            // nothing unless some index name itself starts with "*".
            list.add("*");
        } else {
            for (String curr : indices) {
                // Case-sensitive prefix match, so "log" matches "logs-1" but not "Logs-1".
                if (StringUtils.startsWith(curr, argument)) {
                    list.add(curr);
                }
            }
        }
        return delegate.complete(session, commandLine, list);
    }
}
