package org.selveno.modules.remotepublish.validation;

import java.util.Map;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.selveno.services.content.JCRNodeWrapper;

/**
 * What a validator checks on the target: the prepare request's parameters (each a list of values), the node
 * published to, and the request itself.
 */
public class ValidationContext {

    private final Map<String, List<String>> parameters;
    private final JCRNodeWrapper targetNode;
    private final HttpServletRequest request;

    public ValidationContext(Map<String, List<String>> parameters, JCRNodeWrapper targetNode,
            HttpServletRequest request) {
        this.parameters = parameters;
        this.targetNode = targetNode;
        this.request = request;
    }

    public Map<String, List<String>> getParameters() {
        return parameters;
    }

    public JCRNodeWrapper getTargetNode() {
        return targetNode;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
