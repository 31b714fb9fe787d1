/*
 * Keeps an in-memory cache of per-site context server settings, keyed by site key and filled from
 * the JCR repository. At startup afterPropertiesSet loads every site. A
 * ContextServerSettingsChangedEvent built from repository observation events names the changed
 * sites, and onApplicationEvent reloads only those. setContextServerSettings validates and caches
 * new values, refreshAll refreshes cached entries and drops those whose site no longer resolves,
 * and getSettings loads lazily on a miss; these methods are synchronized on the shared instance.
 */
package org.selveno.modules.marketingfactory.admin;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.apache.commons.lang.StringUtils;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.sites.SelvenoSitesService;
import org.selveno.settings.SettingsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class ContextServerSettingsService implements InitializingBean, ApplicationListener<ApplicationEvent> {

    /**
     * Turns a batch of repository events into site keys taken from each path. For example,
     * "/sites/demo/context-server-settings" yields "demo". A path lacking either marker yields
     * null, which loadSettings treats as a reload of every site. Several events for one site add
     * that key more than once.
     */
    public static class ContextServerSettingsChangedEvent extends ApplicationEvent {

        private static final long serialVersionUID = 7385608583821176313L;
        private static Logger logger = LoggerFactory.getLogger(ContextServerSettingsChangedEvent.class);

        private List<String> affectedSites = new ArrayList<String>();

        public ContextServerSettingsChangedEvent(EventIterator events) {
            super(events);

            while(events.hasNext()) {
                Event event = events.nextEvent();
                try {
                    String path = event.getPath();
                    String name = StringUtils.substringBetween(path,"/sites/","/context-server-settings");
                    affectedSites.add(name);
                } catch (RepositoryException e) {
                    // An event whose path cannot be read is skipped, and the remaining events are
                    // still processed.
                    logger.warn( "error while getting event" , e);
                }
            }
        }

        public List<String> getAffectedSites() {
            return affectedSites;
        }
    }

    private static Logger logger = LoggerFactory.getLogger(ContextServerSettingsService.class);

    /**
     * Eager singleton created when the class loads; the constructor is private, so getInstance is
     * the way to reach it.
     */
    private static ContextServerSettingsService instance = new ContextServerSettingsService();

    private String proxyServletMapping;

    /**
     * The map is wrapped as synchronized because getSettingsBySiteKeyMap hands it out to callers
     * that do not hold this object's lock.
     */
    private Map<String, ContextServerSettings> settingsBySiteKeyMap = Collections.synchronizedMap(new HashMap<String, ContextServerSettings>());

    private ContextServerSettingsService() {
    }

    /**
     * This method is called when a {@link org.springframework.context.ApplicationEvent} is published
     *
     * @param event {@link org.springframework.context.ApplicationEvent}
     */
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ContextServerSettingsChangedEvent) {
            // Each site is reloaded on its own, so a repository failure for one site is logged and
            // the remaining sites are still loaded.
            for(String siteKey:((ContextServerSettingsChangedEvent) event).getAffectedSites()){
                try {
                    loadSettings(siteKey);
                } catch (RepositoryException e) {
                    logger.error("Unable to load Apache Unomi settings", e);
                }
            }
        }
    }

    public void afterPropertiesSet() throws Exception {
        // A null site key asks loadSettings for a full reload of all sites.
        loadSettings(null);
    }

    private synchronized void loadSettings(final String siteKey) throws RepositoryException {
        String workspace = null;
        // On a distant publication server, settings are read from the "live" workspace; otherwise
        // a null workspace is passed to JCRTemplate.
        if (SettingsBean.getInstance().getOperatingMode().equals("distantPublicationServer")) {
            workspace = "live";
        }
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null,workspace, null, new JCRCallback<Object>() {

            @Override
            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {

                if (siteKey == null) { //means we forced a load all
                    // Clearing first means a site that has lost its settings node no longer
                    // appears after a full reload.
                    settingsBySiteKeyMap.clear();
                    for (JCRSiteNode siteNode : SelvenoSitesService.getInstance().getSitesNodeList(session)) {
                        // This resolves to the callback's private loadSettings(JCRSiteNode), not
                        // to the outer method, so there is no recursion.
                        loadSettings(siteNode);
                    }
                } else {
                    if(settingsBySiteKeyMap.containsKey(siteKey)){
                        // The old entry is removed before reloading, so if the site or its
                        // settings node is gone, the key stays absent.
                        settingsBySiteKeyMap.remove(siteKey);
                    }
                    loadSettings(SelvenoSitesService.getInstance().getSiteByKey(siteKey, session));
                }

                return null;
            }

            private void loadSettings(JCRSiteNode siteNode) throws RepositoryException {

                // Nothing is cached for a missing site, for a site without a
                // "context-server-settings" child, or for a child that is not of type
                // wemnt:contextServerSettings.
                if (siteNode == null || !siteNode.hasNode("context-server-settings")
                    || !siteNode.getNode("context-server-settings").isNodeType("wemnt:contextServerSettings")) {
                return;
                }
                ContextServerSettings settings = null;



                try {
                    settings =  new ContextServerSettings(siteNode.getSiteKey());
                    settings.load(siteNode.getSession());
                    settings.refresh(siteNode.getSession());
                } catch (IOException e) {
                    // After an IOException is logged, the put below still runs and caches whatever
                    // settings holds at that point.
                    logger.error("Error while loading Apache Unomi settings from " + siteNode.getPath() + "/" + "context-server-settings", e);
                }
                settingsBySiteKeyMap.put(siteNode.getSiteKey(), settings);
            }
        });
    }

    public synchronized ContextServerSettings setContextServerSettings(String contextServerURL, String siteKey, String contextServerUsername, String contextServerPassword,
                                         boolean contextServerTrustAllCertificates, String contextServerScope, String unomiKey, String googleAPIKey,
                                         long timeoutInMilliseconds, JCRSessionWrapper session) throws IOException, RepositoryException {
        ContextServerSettings settings =  new ContextServerSettings(siteKey);
        if (StringUtils.isBlank(contextServerURL)) {
            throw new IllegalArgumentException("Must provide a non-null, non-empty Apache Unomi URL");
        } else if (!StringUtils.startsWith(contextServerURL, "https://")) {
                throw new IllegalArgumentException("Must provide a secure URL (https)");
            } else {
                // check if it's correct URL
                new URL(contextServerURL);
            }

        settings.setContextServerURL(contextServerURL);
        settings.setContextServerPassword(contextServerPassword);
        settings.setContextServerUsername(contextServerUsername);
        settings.setContextServerTrustAllCertificates(contextServerTrustAllCertificates);
        settings.setContextServerScope(contextServerScope);
        settings.setUnomiKey(unomiKey);
        settings.setGoogleAPIKey(googleAPIKey);
        settings.setOriginalSiteKey(siteKey);
        settings.setTimeoutInMilliseconds(timeoutInMilliseconds);
        // Refresh happens before the put, so if it throws, the previously cached entry for the
        // site is left unchanged.
        settings.refresh(session);
        settingsBySiteKeyMap.put(siteKey,settings);
        return settings;

    }

    public synchronized void refreshAll() throws RepositoryException {
        // Stale keys are collected here and removed only after the loop, because removing from the
        // map while iterating its values would make the iterator fail.
        final List<String> toRemove = new ArrayList<String>();
        String workspace = null;
        if (SettingsBean.getInstance().getOperatingMode().equals("distantPublicationServer")) {
            workspace = "live";
        }

        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null,workspace, null, new JCRCallback<Object>() {

            @Override
            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                for (ContextServerSettings settings : settingsBySiteKeyMap.values()) {
                    JCRSiteNode siteNode = null;
                    try {
                        siteNode = SelvenoSitesService.getInstance().getSiteByKey(settings.getSiteKey(), session);
                    } catch (RepositoryException e) {
                        // A site whose lookup throws is treated like a site that no longer exists
                        // and is dropped from the cache.
                        toRemove.add(settings.getSiteKey());
                        continue;
                    }
                    if (siteNode != null) {
                        try {
                            settings.refresh(session);
                        } catch (IOException e) {
                            // A refresh failure is only logged, and the entry stays cached with
                            // its earlier state.
                            logger.error("Cannot refresh settings for site: " + siteNode.getSiteKey(), e);
                        }
                    } else {
                        toRemove.add(settings.getSiteKey());
                    }
                }
                return null;
            }
        });
        for (String siteKey : toRemove) {
            settingsBySiteKeyMap.remove(siteKey);
        }
    }

    public synchronized void removeServerSettings(String siteKey){
        if(settingsBySiteKeyMap.containsKey(siteKey)){
            // The settings object's own remove() runs before the cache entry is dropped; an
            // unknown key does nothing.
            settingsBySiteKeyMap.get(siteKey).remove();
            settingsBySiteKeyMap.remove(siteKey);
        }
    }

    public static ContextServerSettingsService getInstance() {
        return instance;
    }

    public String getProxyServletMapping() {
        return proxyServletMapping;
    }

    public void setProxyServletMapping(String proxyServletMapping) {
        this.proxyServletMapping = proxyServletMapping;
    }

    public String getProxyServletPath() {
        // Prefixes the configured mapping; for example, the mapping "/proxy" gives
        // "/modules/proxy".
        return "/modules"+proxyServletMapping;
    }

    /**
     * Returns the live synchronized map rather than a copy; callers iterating it must synchronize
     * on the map itself.
     */
    public Map<String, ContextServerSettings> getSettingsBySiteKeyMap() {
        return settingsBySiteKeyMap;
    }

    public synchronized ContextServerSettings getSettings(String siteKey) {
        // On a miss, only that site is loaded. A site without a settings node stays absent, so
        // each call retries the repository and returns null. A null key triggers a full reload and
        // returns null unless a null key was cached.
        if(!settingsBySiteKeyMap.containsKey(siteKey)){
            try {
                loadSettings(siteKey);
            } catch (RepositoryException e) {
                logger.error("Error when trying to get Apache Unomi settings for site: " + siteKey, e);
            }
        }
        return settingsBySiteKeyMap.get(siteKey);
    }

}
