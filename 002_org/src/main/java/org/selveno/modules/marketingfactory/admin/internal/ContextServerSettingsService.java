/*
 * Turns OSGi factory configurations into ContextServerSettings objects and keeps a per-site table
 * plus one global fallback for lookups. updated drops dictionaries with no "mf."-prefixed key,
 * parses the rest with defaults, validates and refreshes the result, and registers it through
 * MarketingFactoryInitializer using the bundle context saved by activate. It then stores the
 * settings by pid and rebuilds the lookup tables, and deleted removes a pid and rebuilds them the
 * same way. getSettings reads only the rebuilt tables, while getAllSettings and refreshAll work on
 * the per-pid map.
 */
package org.selveno.modules.marketingfactory.admin.internal;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.marketingfactory.admin.MarketingFactoryConfigFactory;
import org.selveno.modules.marketingfactory.admin.initializer.MarketingFactoryInitializer;
import org.selveno.modules.marketingfactory.admin.initializer.MarketingFactoryInitializerBundleListener;
import org.selveno.osgi.BundleUtils;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

/**
 * Managed service factory for the "org.selveno.modules.marketingfactory.settings" pid. Each factory
 * configuration becomes one ContextServerSettings. Entries with a siteKey serve that site, and an
 * entry without one serves as the global fallback.
 */
@Component(service = {MarketingFactoryConfigFactory.class, ManagedServiceFactory.class},
        property = "service.pid=org.selveno.modules.marketingfactory.settings",
        immediate = true)
public class ContextServerSettingsService implements ManagedServiceFactory, MarketingFactoryConfigFactory {

    // Carries the site names affected by a batch of repository events, taken from each event path.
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
                    // Takes the segment between "/sites/" and "/context-server-settings", e.g.
                    // "/sites/acme/context-server-settings" gives "acme"; a path lacking either
                    // marker makes substringBetween return null, and that null is still added.
                    String name = StringUtils.substringBetween(path,"/sites/","/context-server-settings");
                    affectedSites.add(name);
                } catch (RepositoryException e) {
                    // An event whose path cannot be read is logged and skipped, so the list may be
                    // shorter than the batch.
                    logger.warn( "error while getting event" , e);
                }
            }
        }

        public List<String> getAffectedSites() {
            return affectedSites;
        }
    }

    private static Logger logger = LoggerFactory.getLogger(ContextServerSettingsService.class);

    static final String PREFIX = "mf.";
    static final String PROP_SITEKEY = "siteKey";
    static final String PROP_URL = "unomiURL";
    static final String PROP_PASSWORD = "unomiPassword";
    static final String PROP_USERNAME = "unomiUsername";
    static final String PROP_TRUST = "unomiTrustAllCertificates";
    static final String PROP_PUBLIC = "unomiUsePublicAddressesForAdmin";
    static final String PROP_UNOMI_KEY = "unomiKey";
    static final String PROP_GOOGLE_KEY = "googleAPIKey";
    static final String PROP_TIEMOUT = "timeoutInMilliseconds";
    static final String PROP_COOKIE_NAME = "unomiCookieName";
    static final String PROP_COOKIE_DOMAIN = "unomiCookieDomain";
    static final String PROP_COOKIE_AGE = "unomiCookieMaxAgeInSeconds";
    private static final String PROP_IP_FORWARD_HEADER = "ipForwardingHeaderName";
    private static final String PROP_POOL_MAX = "httpConnectionPoolMax";

    private BundleContext bundleContext;
    private MarketingFactoryInitializerBundleListener marketingFactoryInitializerBundleListener;

    // Every accepted configuration keyed by OSGi pid; the source from which exposeConfigs rebuilds
    // the two lookup fields below.
    private Map<String, ContextServerSettings> configsByPID;
    // Volatile and replaced as whole references by exposeConfigs, so readers of getSettings never
    // see a half-built table.
    private volatile ContextServerSettings globalSetting;
    private volatile Map<String, ContextServerSettings> siteSettings;

    public ContextServerSettingsService() {
        configsByPID = new HashMap<>();
        globalSetting=null;
        siteSettings=new HashMap<>();
    }

    // Registers a bundle listener bound to this service and keeps the context that updated later
    // passes to the initializer.
    @Activate
    public void activate(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        marketingFactoryInitializerBundleListener = new MarketingFactoryInitializerBundleListener(this);
        this.bundleContext.addBundleListener(marketingFactoryInitializerBundleListener);
    }

    @Deactivate
    public void deactivate() {
        // Removes the same listener instance that activate added.
        bundleContext.removeBundleListener(marketingFactoryInitializerBundleListener);
    }

    @Override
    public String getName() {
        return "org.selveno.modules.marketingfactory.settings";
    }

    @Override
    public void updated(String pid, Dictionary<String, ?> dictionary) {
        String felixFileInstallFileName = (String) dictionary.get("felix.fileinstall.filename");
        // A dictionary with no "mf." key is logged and ignored, leaving any earlier settings for
        // this pid untouched.
        if (isConfigurationEmpty(dictionary)) {
            if (StringUtils.isNotBlank(felixFileInstallFileName)) {
                logger.warn("Ignoring empty configuration file {} as it doesn't contain any properties starting with mf.*", felixFileInstallFileName);
            } else {
                logger.warn("Ignoring configuration with pid {} as it doesn't contain any properties starting with mf.*", pid);
            }
            return;
        }
        // Parsing runs outside the try, so a non-numeric timeout, cookie age or pool size throws
        // NumberFormatException out of updated and nothing is stored.
        ContextServerSettings settings = parseConfig(pid, dictionary);
        try {
            // If validation fails, registration is skipped, but the settings are still stored and
            // exposed below.
            validateConfig(settings);
            MarketingFactoryInitializer.registerItems(settings, bundleContext, true);
        } catch (Exception e) {
            logger.error("Error while updating Marketing factory configuration with pid=" + pid + " and filename=" + felixFileInstallFileName, e);
        }
        configsByPID.put(pid, settings);
        exposeConfigs();
    }

    @Override
    public void deleted(String pid) {
        // Removing an unknown pid changes nothing, but the tables are rebuilt anyway.
        configsByPID.remove(pid);
        exposeConfigs();
    }

    public ContextServerSettings getSettings(String siteKey){
        // Copies the volatile reference once so containsKey and get consult the same map.
        Map<String, ContextServerSettings> sites = siteSettings;
        return sites.containsKey(siteKey)?sites.get(siteKey):globalSetting;
    }

    public Collection<ContextServerSettings> getAllSettings(){
        // Returns the HashMap's values view, which reflects later updates and deletions rather
        // than a snapshot.
        return configsByPID.values();
    }

    public void refreshAll(){
        for(ContextServerSettings contextServerSettings : configsByPID.values()){
            try {
                // Each entry is refreshed on its own; one failure is logged and the loop continues
                // with the rest.
                contextServerSettings.refresh(true);
            } catch (Exception e) {
                logger.error("Error while refreshing marketing factory configuration: " + e.getMessage(), e);
            }
        }
    }

    public static MarketingFactoryConfigFactory getInstance() {
        return BundleUtils.getOsgiService(MarketingFactoryConfigFactory.class, null);
    }

    // Returns true when no key starts with "mf.", including an empty dictionary or one holding
    // only the file install name.
    private boolean isConfigurationEmpty(Dictionary<String, ?> dictionary) {
        Enumeration<String> keys = dictionary.keys();
        while (keys.hasMoreElements()) {
            if (keys.nextElement().startsWith(PREFIX)) {
                return false;
            }
        }
        return true;
    }

    private ContextServerSettings parseConfig(String pid, Dictionary<String, ?> dictionary) {
        String fileName = (String) dictionary.get("felix.fileinstall.filename");
        ContextServerSettings settings;
        if (StringUtils.isNotBlank(fileName)) {
            // A file-installed configuration is keyed by the file name alone, e.g.
            // "deploy/mf-site.cfg" becomes "mf-site.cfg"; otherwise the pid is the key.
            settings = new ContextServerSettings(StringUtils.substringAfterLast(fileName, "/"));
        } else {
            settings = new ContextServerSettings(pid);
        }
        // siteKey, URL, password, username, unomiKey and googleAPIKey use the no-default getter,
        // so they stay null or blank when absent.
        settings.setSiteKey(getStringProperty(dictionary, PROP_SITEKEY));
        settings.setContextServerURL(getStringProperty(dictionary, PROP_URL));
        settings.setContextServerPassword(getStringProperty(dictionary, PROP_PASSWORD));
        settings.setContextServerUsername(getStringProperty(dictionary, PROP_USERNAME));
        settings.setContextServerTrustAllCertificates(getBooleanProperty(dictionary, PROP_TRUST, false));
        settings.setContextServerUsePublicAddressesForAdmin(getBooleanProperty(dictionary, PROP_PUBLIC, false));
        settings.setUnomiKey(getStringProperty(dictionary, PROP_UNOMI_KEY));
        settings.setGoogleAPIKey(getStringProperty(dictionary, PROP_GOOGLE_KEY));
        // Defaults: 1500 ms timeout, a cookie age of 365 days (31,536,000 seconds) and a
        // connection pool of 200.
        settings.setTimeoutInMilliseconds(getLongProperty(dictionary, PROP_TIEMOUT, 1500L));
        settings.setContextServerCookieName(getStringProperty(dictionary, PROP_COOKIE_NAME, "context-profile-id"));
        settings.setContextServerCookieDomain(getStringProperty(dictionary, PROP_COOKIE_DOMAIN, "localhost"));
        settings.setContextServerCookieMaxAgeInSeconds(getLongProperty(dictionary, PROP_COOKIE_AGE, TimeUnit.DAYS.toSeconds(365)));
        settings.setIpForwardingHeaderName(getStringProperty(dictionary, PROP_IP_FORWARD_HEADER, "X-Forwarded-For"));
        settings.setPoolMaxTotal(getIntProperty(dictionary, PROP_POOL_MAX, 200));
        return settings;
    }

    private void validateConfig(ContextServerSettings settings) throws IOException, RepositoryException {
        // A missing or blank URL is rejected before the URL constructor runs.
        if (StringUtils.isBlank(settings.getContextServerURL())) {
            throw new IllegalArgumentException("Must provide a non-null, non-empty Apache Unomi URL");
        }
        // Test if URL is valid
        new URL(settings.getContextServerURL());
        // The refresh runs only after the URL checks pass.
        settings.refresh(false);
    }

    private void exposeConfigs() {
        ContextServerSettings newGlobalSetting=null;
        Map<String, ContextServerSettings> newSiteSettings=new HashMap<>();
        // Builds new tables from scratch so deleted pids vanish and the live fields are swapped in
        // one assignment each.
        for(ContextServerSettings contextServerSettings : configsByPID.values()){
            if(StringUtils.isNotBlank(contextServerSettings.getSiteKey())){
                // Two configurations with the same siteKey silently replace each other; which one
                // is kept follows HashMap iteration order.
                newSiteSettings.put(contextServerSettings.getSiteKey(),contextServerSettings);
                continue;
            }
            if(newGlobalSetting != null){
                logger.warn("Multiple global configurations detected !!! Please change your settings to resolve this as results might be unpredictable.");
                logger.warn("Configurations in conflict : {} and {}",newGlobalSetting.getConfigKey(),contextServerSettings.getConfigKey());
            }
            // With several global entries, the last one iterated wins, and HashMap order decides
            // which that is.
            newGlobalSetting=contextServerSettings;
        }
        siteSettings=newSiteSettings;
        globalSetting=newGlobalSetting;
    }

    // Blank as well as absent values fall back to the default; a non-String value throws
    // ClassCastException at the cast.
    private String getStringProperty(Dictionary<String,?> dictionary,String propertyName,String defaultValue){
        String prop=(String) dictionary.get(PREFIX+propertyName);
        return StringUtils.isNotBlank(prop)?prop:defaultValue;
    }

    private String getStringProperty(Dictionary<String,?> dictionary,String propertyName){
        return (String) dictionary.get(PREFIX+propertyName);
    }

    private Boolean getBooleanProperty(Dictionary<String,?> dictionary,String propertyName,Boolean defaultValue){
        String prop=(String) dictionary.get(PREFIX+propertyName);
        // Boolean.valueOf yields true only for "true" in any case, so any other non-blank text
        // gives false instead of the default.
        return StringUtils.isNotBlank(prop)?Boolean.valueOf(prop):defaultValue;
    }

    private Long getLongProperty(Dictionary<String,?> dictionary,String propertyName,Long defaultValue){
        String prop=(String) dictionary.get(PREFIX+propertyName);
        // Non-numeric text throws NumberFormatException.
        return StringUtils.isNotBlank(prop)?Long.valueOf(prop):defaultValue;
    }

    private Integer getIntProperty(Dictionary<String,?> dictionary,String propertyName,Integer defaultValue){
        String prop=(String) dictionary.get(PREFIX+propertyName);
        // Non-numeric or out-of-int-range text throws NumberFormatException.
        return StringUtils.isNotBlank(prop)?Integer.valueOf(prop):defaultValue;
    }

}
