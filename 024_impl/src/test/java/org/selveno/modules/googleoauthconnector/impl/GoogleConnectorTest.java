/*
 * Checks the Google OAuth connector module in two ways. First it reads the shared host's record of
 * modules that failed to start and looks for the licence refusal. Then it loads the module's
 * Spring XML into a standalone context with the connector's init method cleared, and reads back
 * the connector's Google-specific values.
 */
package org.selveno.modules.googleoauthconnector.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.jahiaoauth.service.ConnectorService;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.context.support.GenericXmlApplicationContext;

/** The Google connector as the host loads it (refused by the licence) and from behind the licence check. */
class GoogleConnectorTest {

    private static final String MODULE = "classpath:META-INF/spring/google-oauth-connector.xml";

    @Test
    void theRefusedLicenceKeepsTheModuleFromStarting() throws Exception {
        // Failed modules are keyed by module id, and String.valueOf turns a missing entry into the
        // text "null", so the assertion fails with a message rather than a NullPointerException.
        Throwable failure = SelvenoHost.shared().getFailedModules().get("google-oauth-connector");
        assertTrue(String.valueOf(failure).contains("does not allow you to run an OAuth Connector"),
                String.valueOf(failure));
    }

    @Test
    void behindTheLicenceTheConnectorGivesGooglesUserInfo() {
        try (GenericXmlApplicationContext module = new GenericXmlApplicationContext()) {
            // Loading only registers bean definitions, so the init method can still be removed
            // here, before refresh creates the beans and would call it.
            module.load(MODULE);
            ((AbstractBeanDefinition) module.getBeanDefinition("googleConnector")).setInitMethodName(null);
            module.refresh();
            ConnectorService connector = module.getBean(ConnectorService.class);
            assertEquals("GoogleApi20", connector.getServiceName());
            assertEquals("https://www.googleapis.com/oauth2/v2/userinfo", connector.getProtectedResourceUrl());
            // Index 1 is the second available property, so a change in the order of that list
            // breaks this check.
            assertEquals("email", connector.getAvailableProperties().get(1).get("valueType"));
        }
    }
}
