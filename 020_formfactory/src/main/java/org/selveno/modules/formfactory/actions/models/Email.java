/*
 * Holds one mail's data as a mutable bean: only the recipient is fixed at construction, and the
 * other fields stay null until set. Both maps start empty, keep insertion order and are handed out
 * live.
 */
package org.selveno.modules.formfactory.actions.models;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A mail to send: recipient, sender, subject, body, locale, the metadata added about the request and the values
 * bound for a mail template.
 */
public class Email {

    private final String to;
    private String from;
    private String subject;
    private String body;
    private Locale locale;
    private final Map<String, String> metaData = new LinkedHashMap<>();
    private final Map<String, Object> bindings = new LinkedHashMap<>();

    public Email(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * There is no setter, so metadata entries are added through this returned map.
     */
    public Map<String, String> getMetaData() {
        return metaData;
    }

    /**
     * Adding a name that is already present replaces its value but keeps its original position in
     * the map.
     */
    public void addBinding(String name, Object value) {
        bindings.put(name, value);
    }

    public Map<String, Object> getBindings() {
        return bindings;
    }
}
