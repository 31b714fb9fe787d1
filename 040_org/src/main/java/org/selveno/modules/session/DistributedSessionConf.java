package org.selveno.modules.session;

import java.util.Properties;

import org.selveno.services.SpringContextSingleton;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 *
 * Class to handle the distributed session configuration
 *
 *
 */
@Component(service = DistributedSessionConf.class, immediate = true)
public class DistributedSessionConf {
    /**
     * Map name shared by the repository and the instance manager. Sessions stored, restored and
     * listened to must all use this one map.
     */
    public static final String DEFAULT_SESSION_MAP_NAME = "spring:session:sessions";
    // Default number of minutes to keep session in memory
    private int sessionTimeout = 30;
    // Default cookie name
    private String cookieName = "DISTRIBUTED_JSESSIONID";
    // Default used path for cookie
    private String cookiePath = "/";
    // Cookie max age, -1 by default
    private int cookieMaxAge = -1;
    // Flag to indicate if the cookie is HTTP ONLY by default
    private boolean useHttpOnlyCookie = true;
    // Flag to indicate if the cookie should only be used for SSL connection, unset by default
    private String useSecureCookie = null;
    // Set JvmRoute
    private String jvmRoute = null;
    // Domain name pattern, unset by default
    private String domainNamePattern = null;
    // Maximum percentage of heap memory to be used by a map, see {@link com.hazelcast.config.MaxSizeConfig.MaxSizePolicy.USED_HEAP_PERCENTAGE}
    private int maxUsedHeapPercentage = 20;

    /**
     * Runs on activation. Without the "selvenoProperties" bean every field keeps its default. A
     * non-numeric value in any of the three integer properties makes Integer.parseInt throw, and
     * activation fails.
     */
    @Activate
    public void init() {
        Properties selvenoProperties = (Properties) SpringContextSingleton.getBean("selvenoProperties");
        if (selvenoProperties != null) {
            // The value is in minutes. The repository multiplies it by 60, so 30 becomes 1800
            // seconds.
            sessionTimeout = Integer.parseInt(selvenoProperties.getProperty("selveno.session.timeout", "30"));
            cookieName = selvenoProperties.getProperty("selveno.session.cookieName", "DISTRIBUTED_JSESSIONID");
            cookiePath = selvenoProperties.getProperty("selveno.session.cookiePath", "/");
            cookieMaxAge = Integer.parseInt(selvenoProperties.getProperty("selveno.session.cookieMaxAge", "-1"));
            useHttpOnlyCookie = Boolean.parseBoolean(selvenoProperties.getProperty("selveno.session.useHttpOnlyCookie", "true"));
            // No default is given, so this stays null when the property is absent, unlike the
            // HttpOnly flag.
            useSecureCookie = selvenoProperties.getProperty("selveno.session.useSecureCookie");
            jvmRoute = selvenoProperties.getProperty("selveno.session.jvmRoute");
            domainNamePattern = selvenoProperties.getProperty("selveno.session.domainNamePattern");
            maxUsedHeapPercentage = Integer.parseInt(selvenoProperties.getProperty("selveno.session.maxUsedHeapPercentage", "20"));
        }
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public String getCookieName() {
        return cookieName;
    }

    public String getCookiePath() {
        return cookiePath;
    }

    public int getCookieMaxAge() {
        return cookieMaxAge;
    }

    public boolean isUseHttpOnlyCookie() {
        return useHttpOnlyCookie;
    }

    public String getUseSecureCookie() {
        return useSecureCookie;
    }

    public String getJvmRoute() {
        return jvmRoute;
    }

    public String getDomainNamePattern() {
        return domainNamePattern;
    }

    public int getMaxUsedHeapPercentage() {
        return maxUsedHeapPercentage;
    }
}
