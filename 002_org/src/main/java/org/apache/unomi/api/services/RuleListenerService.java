package org.apache.unomi.api.services;

import org.apache.unomi.api.Event;
import org.apache.unomi.api.rules.Rule;

/**
 * A service listen onEvaluate, onAlreadyRaised and onExecuteActions methods of a rule execution.
 */
public interface RuleListenerService {

    /**
     * Triggered when a rule is evaluated.
     *
     * @param rule The evaluated rule.
     * @param event Event which is evaluated.
     */
    void onEvaluate(Rule rule, Event event);

    /**
     * Triggered when a rule is already raised.
     *
     * @param where Where the rule was raised.
     * @param rule The rule raised.
     * @param event The event which triggered the rule.
     */
    void onAlreadyRaised(RuleListenerService.AlreadyRaisedFor where, Rule rule, Event event);

    /**
     * Triggered when the actions of a rule are executed.
     *
     * @param rule The rule executed.
     * @param event The event which triggered the rule.
     */
    void onExecuteActions(Rule rule, Event event);

    /**
     * Specifies where the rule was already raised.
     */
    enum AlreadyRaisedFor {
        /**
         * The rule had already been raised within the current session.
         */
        SESSION,
        /**
         * The rule had already been raised for the current profile.
         */
        PROFILE
    }
}
