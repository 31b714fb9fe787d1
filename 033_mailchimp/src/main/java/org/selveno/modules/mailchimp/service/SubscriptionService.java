package org.selveno.modules.mailchimp.service;

import java.util.Map;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.mailchimp.service.exceptions.MailChimpSubscriptionException;
import org.selveno.modules.mailchimp.service.exceptions.MailChimpSubscriptionException.Status;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

/**
 * The subscriptions of a MailChimp list, kept as jmcim:Subscription children of its jmcim:List node, named by the
 * subscriber's MailChimp id.
 */
public class SubscriptionService {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+");

    /** The subscription of that MailChimp id, or null. */
    public JCRNodeWrapper getSubscription(JCRNodeWrapper list, String id) throws RepositoryException {
        return StringUtils.isNotEmpty(id) && list.hasNode(id) ? list.getNode(id) : null;
    }

    /**
     * Adds and saves the subscription of email under its MailChimp id and web id; properties, when not null, are set
     * on it too.
     */
    public JCRNodeWrapper createSubscription(JCRSessionWrapper session, JCRNodeWrapper list,
            Map<String, String> properties, String email, String id, String webId)
            throws RepositoryException, MailChimpSubscriptionException {
        if (StringUtils.isEmpty(id)) {
            throw new MailChimpSubscriptionException(Status.MISSING_ID, "No subscriber id");
        }
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new MailChimpSubscriptionException(Status.INVALID_EMAIL, "Not an email address: " + email);
        }
        JCRNodeWrapper subscription = list.addNode(id, "jmcim:Subscription");
        subscription.setProperty("email", email);
        subscription.setProperty("webId", webId);
        if (properties != null) {
            for (Map.Entry<String, String> property : properties.entrySet()) {
                subscription.setProperty(property.getKey(), property.getValue());
            }
        }
        session.save();
        return subscription;
    }

    /** Removes and saves away the subscription of that MailChimp id. */
    public void unsubscribe(JCRSessionWrapper session, JCRNodeWrapper list, String id)
            throws RepositoryException, MailChimpSubscriptionException {
        JCRNodeWrapper subscription = getSubscription(list, id);
        if (subscription == null) {
            throw new MailChimpSubscriptionException(Status.NOT_SUBSCRIBED, "No subscription " + id);
        }
        subscription.remove();
        session.save();
    }
}
