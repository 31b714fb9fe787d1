/* Stand-in of the platform: what an authentication valve works on. */
package org.selveno.params.valves;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthValveContext {

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public AuthValveContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }
}
