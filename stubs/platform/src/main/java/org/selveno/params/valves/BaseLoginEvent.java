/* Stand-in of the platform: the Spring event published when a user signs in. */
package org.selveno.params.valves;

import org.selveno.services.usermanager.SelvenoUser;
import org.springframework.context.ApplicationEvent;

public class BaseLoginEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final SelvenoUser selvenoUser;
    private final transient AuthValveContext authValveContext;

    public BaseLoginEvent(Object source, SelvenoUser selvenoUser, AuthValveContext authValveContext) {
        super(source);
        this.selvenoUser = selvenoUser;
        this.authValveContext = authValveContext;
    }

    public SelvenoUser getSelvenoUser() {
        return selvenoUser;
    }

    public AuthValveContext getAuthValveContext() {
        return authValveContext;
    }
}
