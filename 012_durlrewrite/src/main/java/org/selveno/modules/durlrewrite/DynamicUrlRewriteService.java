/*
 * Declares runtime adding and removing of inbound and outbound URL rewrite rules, grouped under
 * scope names.
 */
package org.selveno.modules.durlrewrite;

import org.tuckey.web.filters.urlrewrite.OutboundRule;
import org.tuckey.web.filters.urlrewrite.Rule;

public interface DynamicUrlRewriteService {

    /**
     * String scope names that the add methods and removeOutboundRule take as their scope argument.
     */
    public static final String SCOPE_BASE = "base";

    public static final String SCOPE_SEO = "seo";

    public static final String SCOPE_LAST = "last";

    void addRule(Rule rule, String scope);

    void addOutboundRule(OutboundRule outboundRule, String scope);

    void removeRule(Rule rule);

    void removeOutboundRule(OutboundRule outboundRule, String scope);

}
