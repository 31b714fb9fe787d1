/* Stand-in of the platform: sign-out, and the Spring event it publishes. */
package org.selveno.bin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationEvent;

public class Logout {

    public static class LogoutEvent extends ApplicationEvent {

        private static final long serialVersionUID = 1L;

        private final transient HttpServletRequest request;
        private final transient HttpServletResponse response;

        public LogoutEvent(Object source, HttpServletRequest request, HttpServletResponse response) {
            super(source);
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
}
