/*
 * Finds users or groups for the form builder from a JSON request. The public getUsers parses the
 * request, runs the editor-or-results permission check, resolves the site key and hands off to the
 * private user or group search. Each search uses a system session for the request language, merges
 * site-scoped and site-less results into one set, and turns the entries into Principal objects up
 * to the requested limit.
 */
package org.selveno.modules.forms.api.impl.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.forms.api.impl.AbstractResource;
import org.selveno.modules.forms.formserialization.models.Principal;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRGroupNode;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.usermanager.SelvenoGroup;
import org.selveno.services.usermanager.SelvenoGroupManagerService;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersAndGroups extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(UsersAndGroups.class);

    private static String USERS = "users";
    private static String GROUPS = "groups";

    private SelvenoUserManagerService userManagerService;
    private SelvenoGroupManagerService groupManagerService;

    public UsersAndGroups(JCRTemplate jcrTemplate, SelvenoUserManagerService userManagerService, SelvenoGroupManagerService groupManagerService) {
        super(jcrTemplate, logger);
        this.userManagerService = userManagerService;
        this.groupManagerService = groupManagerService;
    }

    /**
     * Return a list of Principal objects matching the search criteria.
     *
     * @param data contains the following information:
     *             (1) siteId - site id to look for users
     *             (2) language - jcr session language to know where to look
     *             (3) q - list of character used as search criteria
     *             (4) type - 'users' or 'groups', depending on what the user is looking for
     *             (5) limit - max number of result to return
     * @return the matching users or groups, empty if the type is unknown
     * @throws RepositoryException
     */
    public List<Principal> getUsers(String data) throws RepositoryException, JSONException {
        // getString and getInt throw a JSONException when a key is missing or cannot be converted,
        // so all five entries are required.
        JSONObject d = new JSONObject(data);
        String siteId = d.getString("siteId");
        String language = d.getString("language");
        String q = d.getString("q");
        String type = d.getString("type");
        int limit = d.getInt("limit");
        hasEditorOrResultsPermission(language, siteId);
        JCRSiteNode site = (JCRSiteNode) getDefaultSession(language).getNodeByUUID(siteId);
        List<Principal> principalsList = new ArrayList<>();
        // A type other than "users" or "groups" skips both searches and returns the empty list.
        if (USERS.equals(type)) {
            principalsList = getUsers(q, language, limit, site.getSiteKey());
        } else if (GROUPS.equals(type)) {
            principalsList = getGroups(site.getSiteKey(), q, language, limit);
        }
        return principalsList;
    }

    private List<Principal> getUsers(String q, String language, int limit, String siteKey) throws RepositoryException {
        List<Principal> principalsList = new ArrayList<>();
        JCRSessionWrapper session = getSystemSession(language);
        Properties criteria = new Properties();
        // The same term is matched against first name, last name and username. An empty or null q
        // becomes "*"; otherwise it is trimmed, so " ann " is searched as "ann".
        criteria.put("j:firstName", StringUtils.isEmpty(q) ? "*" : q.trim());
        criteria.put("j:lastName", StringUtils.isEmpty(q) ? "*" : q.trim());
        criteria.put("username", StringUtils.isEmpty(q) ? "*" : q.trim());
        // The count limit goes to each search call separately, so the merged set can hold more
        // entries than the limit.
        criteria.put("countLimit", Integer.toString(limit));
        //Search users on current site
        Set<JCRUserNode> jcrUserNodes = userManagerService.searchUsers(criteria, siteKey, null, session);
        //search users on system site
        jcrUserNodes.addAll(userManagerService.searchUsers(criteria, null, null, session));
        //fall back to a search without site when nothing was found
        if (jcrUserNodes.isEmpty()) {
            // Only when both searches return nothing is a third search made, through the overload
            // without a site argument; its set replaces the empty one.
            jcrUserNodes = userManagerService.searchUsers(criteria, null, session);
        }
        for (JCRUserNode jcrUserNode : jcrUserNodes) {
            SelvenoUser selvenoUser = jcrUserNode.getSelvenoUser();
            Properties properties = selvenoUser.getProperties();
            principalsList.add(new Principal(false, selvenoUser.getUsername(), properties.getProperty("j:firstName"), properties.getProperty("j:lastName")));
            // The cap is applied while the list is built. With a limit of 5 and a merged set of 7
            // nodes, the loop stops right after the fifth Principal. A limit of zero or below
            // never equals the size, so every node is added.
            if (principalsList.size() == limit) {
                break;
            }
        }
        return principalsList;
    }

    private List<Principal> getGroups(String siteKey, String q, String language, int limit) throws RepositoryException {
        List<Principal> principalsList = new ArrayList<>();
        JCRSessionWrapper session = getSystemSession(language);
        Properties criteria = new Properties();
        // Groups are searched with a single "*" criterion holding the term, starred or trimmed as
        // for users, and no count limit is passed.
        criteria.put("*", StringUtils.isEmpty(q) ? "*" : q.trim());
        Set<JCRGroupNode> jcrGroupNodes = groupManagerService.searchGroups(siteKey, criteria, session);
        // Results for the site key and for no site are merged into the set returned first, which
        // must accept additions.
        jcrGroupNodes.addAll(groupManagerService.searchGroups(null, criteria, session));
        for (JCRGroupNode jcrGroupNode : jcrGroupNodes) {
            SelvenoGroup selvenoGroup = jcrGroupNode.getSelvenoGroup();
            // Only the group name is filled in; both name fields are null, and the first argument
            // is true where getUsers passes false.
            principalsList.add(new Principal(true, selvenoGroup.getGroupname(), null, null));
            if (principalsList.size() == limit) {
                break;
            }
        }
        return principalsList;
    }
}
