/*
 * Stand-in of the platform's OAuth module (a sign-in service these machines lack): the connector that a provider
 * module declares, telling the OAuth module which API it signs in with, where the signed-in user's data is read and
 * which of its properties can be mapped.
 */
package org.selveno.modules.jahiaoauth.service;

import java.util.List;
import java.util.Map;

public interface ConnectorService {

    String getServiceName();

    String getProtectedResourceUrl();

    List<Map<String, Object>> getAvailableProperties();
}
