/*
 * Builds a choice list of the remote publication nodes that belong to the site of the node being
 * edited. It takes the node from the context map, resolves its site, and runs a JCR-SQL2 query in
 * the current user's session. Each match becomes a choice named after the node and valued with its
 * identifier. With no usable node the list is empty.
 */
package org.selveno.modules.remotepublish.initializers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.jackrabbit.value.StringValue;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.content.nodetypes.initializers.ChoiceListValue;
import org.selveno.services.content.nodetypes.initializers.ModuleChoiceListInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemotePublicationInitializers implements ModuleChoiceListInitializer {
    private static transient Logger logger = LoggerFactory.getLogger(RemotePublicationInitializers.class);
    private String key;

    @Override
    public List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition epd, String param,
                                                     List<ChoiceListValue> values, Locale locale,
                                                     Map<String, Object> context) {

        List<ChoiceListValue> choiceListValues = new ArrayList<ChoiceListValue>();

        JCRNodeWrapper nodeWrapper = (JCRNodeWrapper) context.get("contextNode"); //the node containing properties with the initializer
        // When no context node is given, the context parent is used instead, so the site can still
        // be resolved.
        if (nodeWrapper == null) {
            nodeWrapper = (JCRNodeWrapper) context.get("contextParent");
        }

        if (nodeWrapper != null) {
            try {
                QueryManager qm = JCRSessionFactory.getInstance().getCurrentUserSession().getWorkspace().getQueryManager();
                JCRSiteNode site = nodeWrapper.getResolveSite();

                // Matches only direct children of /remotePublications whose node property equals
                // the resolved site's identifier.
                QueryResult result = qm.createQuery("SELECT * FROM [jnt:remotePublication] where ischildnode([/remotePublications]) and node = '" + site.getIdentifier() + "'", "JCR-SQL2").execute();

                for (NodeIterator nodes = result.getNodes(); nodes.hasNext(); ) {
                    JCRNodeWrapper jcrNodeWrapper = (JCRNodeWrapper) nodes.nextNode();
                    // The value stored is the remote publication node's identifier as a string
                    // value, so a saved choice refers to the identifier and not to the name.
                    choiceListValues.add(new ChoiceListValue(jcrNodeWrapper.getName(), null, new StringValue(jcrNodeWrapper.getIdentifier())));
                }
            } catch (RepositoryException e) {
                // A repository failure is logged, and the choices collected before it are still
                // returned.
                logger.error(e.getMessage(), e);
            }
        }

        return choiceListValues;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return this.key;
    }
}
