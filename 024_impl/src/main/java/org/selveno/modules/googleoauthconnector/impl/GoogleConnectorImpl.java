/*
 * Holds a Google OAuth connector's settings behind ConnectorService: a protected resource URL, a
 * service name and a list of property maps. Setters fill these in and getters return the stored
 * references unchanged. onStart checks the license and throws when neither of two feature keys is
 * granted.
 */
package org.selveno.modules.googleoauthconnector.impl;

import java.util.List;
import java.util.Map;

import org.selveno.modules.jahiaoauth.service.ConnectorService;
import org.selveno.security.license.LicenseCheckException;
import org.selveno.security.license.LicenseCheckerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleConnectorImpl implements ConnectorService {

    private static final Logger logger = LoggerFactory.getLogger(GoogleConnectorImpl.class);

    private String protectedResourceUrl;
    private String serviceName;
    /**
     * Stays null until setAvailableProperties is called, so the getter can return null.
     */
    private List<Map<String, Object>> availableProperties;

    public void onStart() throws LicenseCheckException {
        // Either key is enough; the exception is thrown only when both checks return false.
        if (!LicenseCheckerService.Stub.isAllowed("org.selveno.oauthGoogle") && !LicenseCheckerService.Stub.isAllowed("org.selveno.oauthConnector")) {
            throw new LicenseCheckException("Your DX license does not allow you to run an OAuth Connector. please contact Example Vendor.");
        }
    }

    public String getProtectedResourceUrl() { return protectedResourceUrl; }

    public List<Map<String, Object>> getAvailableProperties() { return availableProperties; }

    public String getServiceName() { return serviceName; }

    public void setServiceName(String serviceName) { this.serviceName = serviceName; }

    public void setProtectedResourceUrl(String protectedResourceUrl) { this.protectedResourceUrl = protectedResourceUrl; }

    public void setAvailableProperties(List<Map<String, Object>> availableProperties) { this.availableProperties = availableProperties; }

}
