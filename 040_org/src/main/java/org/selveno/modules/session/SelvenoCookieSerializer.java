/*
 * Extends Spring Session's default cookie serializer so that session ids read from cookies lose
 * any jvmRoute suffix that a cluster node has registered. init publishes this node's route,
 * prefixed with a dot, in the Hazelcast replicated map "jvmRoutes", and readCookieValues strips
 * registered suffixes from each cookie value. The setters ignore null, so unset configuration
 * keeps the parent's defaults. A Hazelcast instance must come from one of the two Hazelcast
 * setters before init or readCookieValues runs.
 */
package org.selveno.modules.session;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ReplicatedMap;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.selveno.modules.session.hazelcast.SelvenoHazelcastInstanceBean;
import org.springframework.session.web.http.DefaultCookieSerializer;

public class SelvenoCookieSerializer extends DefaultCookieSerializer {

    private HazelcastInstance hazelcast;
    private String jvmRoute;

    public void setHazelcast(SelvenoHazelcastInstanceBean selvenoHazelcastInstanceBean) {
        this.hazelcast = selvenoHazelcastInstanceBean.getInstance();
    }

    /**
     * The instance of the OSGi variant ({@link HazelcastInstanceManager}).
     */
    public void setHazelcastInstance(HazelcastInstance hazelcast) {
        this.hazelcast = hazelcast;
    }

    public void setUseSecureCookie(String useSecureCookie) {
        if (useSecureCookie != null) {
            super.setUseSecureCookie(Boolean.parseBoolean(useSecureCookie));
        }
    }

    public void init() {
        if (jvmRoute != null) {
            ReplicatedMap<String, String> replicatedJvmRoutes = hazelcast.getReplicatedMap("jvmRoutes");
            // The map acts as a set: both key and value are the dotted route, such as ".node1".
            if (!replicatedJvmRoutes.containsKey("." + jvmRoute)) {
                replicatedJvmRoutes.put("." + jvmRoute, "." + jvmRoute);
            }
        }
    }

    @Override
    public void setDomainNamePattern(String domainNamePattern) {
        if (domainNamePattern != null) {
            super.setDomainNamePattern(domainNamePattern);
        }
    }

    @Override
    public void setJvmRoute(String jvmRoute) {
        if (jvmRoute != null) {
            this.jvmRoute = jvmRoute;
            super.setJvmRoute(jvmRoute);
        }
    }

    @Override
    public List<String> readCookieValues(HttpServletRequest request) {
        List<String> result = super.readCookieValues(request);
        // While the Hazelcast instance is not running, cookie values are returned unchanged.
        if (hazelcast.getLifecycleService().isRunning()) {
            Set<String> jvmRoutes = hazelcast.<String, String>getReplicatedMap("jvmRoutes").keySet();
            if (!jvmRoutes.isEmpty()) {
                // Each registered route is tested in turn against the result of the previous step.
                // With routes {".node1"}, cookie "abc.node1" becomes "abc", and "abc" stays "abc".
                return result.stream().map(sessionId -> jvmRoutes.stream().reduce(sessionId, (acc, jvmRoute) -> acc.endsWith(jvmRoute) ? acc.substring(0, acc.length() - jvmRoute.length()) : acc)).collect(Collectors.toList());
            }
        }
        return result;
    }

}
