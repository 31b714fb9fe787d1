/*
 * Decides whether the device behind an HTTP request belongs to a device class the settings
 * exclude. On activation it builds one shared user-agent analyzer from the packaged rule files,
 * and every later check reuses it. A check reads the request's User-Agent header, takes the
 * DeviceClass field of the parsed result, and reports whether that value is in the excluded list.
 * The analyzer must have been built before the first check.
 */
package org.selveno.modules.jexperience.admin;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import nl.basjes.parse.useragent.PackagedRules;
import nl.basjes.parse.useragent.UserAgent;
import nl.basjes.parse.useragent.UserAgentAnalyzer;
import nl.basjes.parse.useragent.config.ConfigLoader;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immediate activation means the analyzer is built when the component starts, not on first use.
 */
@Component(immediate = true, service = UserAgentAnalyzerService.class)
public class UserAgentAnalyzerServiceImpl implements UserAgentAnalyzerService {

    public static final Logger logger = LoggerFactory.getLogger(UserAgentAnalyzerServiceImpl.class);

    private UserAgentAnalyzer userAgentAnalyzer;

    @Override
    public boolean deviceClassIsUnauthorized(HttpServletRequest request, ContextServerSettings contextServerSettings) {
        List<String> excludedDevicesClasses = contextServerSettings.getExcludedDevicesClasses();
        // An empty exclusion list answers false at once, so the header is never parsed.
        if (excludedDevicesClasses.isEmpty()) {
            return false;
        }
        UserAgent userAgent = userAgentAnalyzer.parse(request.getHeader("User-Agent"));
        String deviceClass = userAgent.getValue("DeviceClass");
        // The match is exact and case-sensitive, so "Phone" does not match "phone".
        boolean foundInExcludedDevices = excludedDevicesClasses.stream().anyMatch(deviceClass::equals);
        if (logger.isDebugEnabled()) {
            if (foundInExcludedDevices) {
                logger.debug("{} has been found in excluded device class list", deviceClass);
            } else {
                logger.debug("device class {} detected", deviceClass);
            }
        }
        return foundInExcludedDevices;
    }

    public void buildUserAgentAnalyzer() {
        // Parsed results are cached for up to 1000 user-agent strings, and immediate
        // initialization loads the rules during build rather than on the first parse.
        UserAgentAnalyzer.UserAgentAnalyzerBuilder userAgentAnalyzerBuilder = UserAgentAnalyzer.newBuilder().showMinimalVersion()
                                                                             .useJava8CompatibleCaching()
                                                                             .withCache(1000)
                                                                             .hideMatcherLoadStats()
                                                                             .immediateInitialization();
        // The defaults are dropped and the packaged rules added back one by one, so test-only rule
        // files can be left out.
        userAgentAnalyzerBuilder.dropDefaultResources();
        // Load all the resource from the packaged JAR
        for (String ruleFileName : PackagedRules.getRuleFileNames()) {
            if (!ConfigLoader.isTestRulesOnlyFile(ruleFileName)) {
                // The classpath*: prefix lets the rule file be found in any classpath location.
                userAgentAnalyzerBuilder.addResources("classpath*:" + ruleFileName);
            }
        }

        userAgentAnalyzer = userAgentAnalyzerBuilder.build();
    }

    @Activate
    public void activate(BundleContext bundleContext) {
        buildUserAgentAnalyzer();
    }

}
