/*
 * Exposes three admin-only GraphQL query fields: the sites indexed for Augmented Search together
 * with the current settings, the available database connections, and the ID of the connection in
 * use. Each field first checks that the current user's session has the "admin" permission on the
 * root node "/". It then looks up the services it needs from the Spring context by bean name on
 * every call. The class keeps no state between calls.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.query;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;

import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlAvailableConnection;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSiteListModel;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.service.models.Site;
import org.selveno.modules.augmentedsearch.settings.ESSettings;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRSessionFactory;
import org.json.simple.JSONArray;

@GraphQLDescription("List of indexed sites entry point")
public class AdminQueries {

    /**
     * Spring bean name of the settings service, looked up by all three fields.
     */
    public static final String ES_SETTINGS_SERVICE = "esSettingsService";
    /**
     * Permission name that checkAdminPermission requires on the root node.
     */
    public static final String ADMIN = "admin";

    @GraphQLField
    @GraphQLName("listSites")
    @GraphQLDescription("List sites configured for Augmented Search")
    public GqlSiteListModel getListSites() {
        try {
            // Runs before any service lookup. A denial surfaces as AccessDeniedException, which is
            // a RepositoryException, so the catch below wraps it into a DataFetchingException just
            // like a failed repository access.
            checkAdminPermission("/", ADMIN);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
        // Only the values of the returned map are kept; its keys are dropped.
        Collection<Site> indexedSites = ((ESService) SpringContextSingleton.getBean("esService")).getIndexedSites(false).values();
        ESSettingsService esSettingsService = (ESSettingsService) SpringContextSingleton.getBean(ES_SETTINGS_SERVICE);
        ESSettings esSettings = esSettingsService.getSettings();
        return new GqlSiteListModel(esSettings, indexedSites);
    }

    @GraphQLField
    @GraphQLName("dbConnections")
    @GraphQLDescription("List of available database connections")
    public List<GqlAvailableConnection> getDbConnections() {
        try {
            checkAdminPermission("/", ADMIN);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
        ESSettingsService esSettingsService = (ESSettingsService) SpringContextSingleton.getBean(ES_SETTINGS_SERVICE);
        Map<String, JSONArray> availableConnectorsNames = esSettingsService.getAvailableConnectorsNames();
        List<GqlAvailableConnection> availableConnections = new ArrayList<>();
        // Builds one entry per map entry from the name key and its JSON array, in the map's
        // iteration order. An empty map yields an empty list.
        for (Map.Entry<String, JSONArray> connection : availableConnectorsNames.entrySet()) {
            GqlAvailableConnection gqlAvailableConnection = new GqlAvailableConnection(connection.getKey(), connection.getValue());
            availableConnections.add(gqlAvailableConnection);
        }
        return availableConnections;
    }

    @GraphQLField
    @GraphQLName("currentConnection")
    @GraphQLDescription("Current database connection ID used by Augmented Search")
    public String getCurrentConnection() {
        try {
            checkAdminPermission("/", ADMIN);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
        ESSettingsService esSettingsService = (ESSettingsService) SpringContextSingleton.getBean(ES_SETTINGS_SERVICE);
        return esSettingsService.getSettings().getEsConnectionId();
    }

    private void checkAdminPermission(String path, String permission) throws RepositoryException {
        // Throws a RepositoryException if the session cannot load the node at the path. When the
        // user lacks the permission, it throws an AccessDeniedException whose message is the
        // permission name.
        if (!JCRSessionFactory.getInstance().getCurrentUserSession().getNode(path).hasPermission(permission)) {
            throw new AccessDeniedException(permission);
        }
    }

}
