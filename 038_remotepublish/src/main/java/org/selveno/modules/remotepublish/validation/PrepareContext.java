package org.selveno.modules.remotepublish.validation;

import java.util.List;

import org.apache.hc.core5.http.NameValuePair;
import org.selveno.services.content.JCRNodeWrapper;

/**
 * Remote publication preparation context data wrapper.
 */
public class PrepareContext {
    private boolean connectionTest;
    private List<NameValuePair> parameters;
    private JCRNodeWrapper sourceNode;
    private String auth;
    private String targetUrl;
    private String configurationName;

    /**
     * Keeps the given parameters list itself, so whatever validators append lands directly in the
     * caller's request parameters. auth is sent unchanged as the Authorization header of the
     * last-replay request.
     */
    public PrepareContext(JCRNodeWrapper sourceNode, String targetUrl, List<NameValuePair> parameters, String auth, boolean connectionTest, String configurationName) {
        this.sourceNode = sourceNode;
        this.targetUrl = targetUrl;
        this.parameters = parameters;
        this.auth = auth;
        this.connectionTest = connectionTest;
        this.configurationName = configurationName;
    }

    /**
     * Returns the parameters list.
     *
     * @return parameters list
     */
    public List<NameValuePair> getParameters() {
        return parameters;
    }

    /**
     * Returns the source node.
     *
     * @return the source node
     */
    public JCRNodeWrapper getSourceNode() {
        return sourceNode;
    }

    /**
     * Returns the auth.
     *
     * @return the auth
     */
    public String getAuth() {
        return auth;
    }

    /**
     * Returns the target server URL.
     *
     * @return the target server URL
     */
    public String getTargetUrl() {
        return targetUrl;
    }

    /**
     * Returns configured flag connection test.
     *
     * @return configured flag connection test
     */
    public boolean isConnectionTest() {
        // Lets a validator skip its preparation during a connection test, as DefinitionValidator
        // does when skipOnTestConnection is set.
        return connectionTest;
    }

    public String getConfigurationName() {
        return configurationName;
    }
}
