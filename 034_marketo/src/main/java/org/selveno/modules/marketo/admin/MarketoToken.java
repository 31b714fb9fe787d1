package org.selveno.modules.marketo.admin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An OAuth access token of the Marketo REST API, as the identity endpoint answers it; it expires expires_in seconds
 * after it was received.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MarketoToken {

    private final long receivedAt = System.currentTimeMillis();
    private String access_token;
    private long expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }

    public boolean isNotExpired() {
        return System.currentTimeMillis() < receivedAt + expires_in * 1000;
    }
}
