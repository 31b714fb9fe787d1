package org.selveno.modules.mailchimp.api;

import com.ecwid.mailchimp.MailChimpClient;
import com.ecwid.mailchimp.MailChimpException;
import com.ecwid.mailchimp.connection.HttpClientConnectionManager;
import com.ecwid.mailchimp.connection.MailChimpConnectionManager;

import java.io.IOException;

import org.selveno.modules.mailchimp.api.helpers.AccountDetailsMethod;
import org.selveno.modules.mailchimp.api.helpers.AccountDetailsResult;
import org.selveno.modules.mailchimp.api.ping.PingMethod;
import org.selveno.modules.mailchimp.api.ping.PingResult;
import org.selveno.settings.SettingsBean;

/**
 * The MailChimp API 2.0 for one API key. The setting mailchimp.api.url, when set, replaces the data-center host
 * that the key names (https://&lt;dc&gt;.api.mailchimp.com).
 */
public class MailChimpAPI {

    public static final String API_URL_SETTING = "mailchimp.api.url";

    private final String apiKey;

    public MailChimpAPI(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Pings with the key; a key that MailChimp refuses gives a result that is not ok, with MailChimp's reason.
     */
    public PingResult validate(String key) throws IOException {
        try (MailChimpClient client = new MailChimpClient(connectionManager())) {
            return client.execute(new PingMethod(key));
        } catch (MailChimpException e) {
            PingResult refused = new PingResult();
            refused.msg = e.message;
            return refused;
        }
    }

    public AccountDetailsResult getAccountDetails() throws IOException, MailChimpException {
        try (MailChimpClient client = new MailChimpClient(connectionManager())) {
            return client.execute(new AccountDetailsMethod(apiKey));
        }
    }

    /** A connection to the API at the configured base URL. */
    public static MailChimpConnectionManager connectionManager() {
        SettingsBean settings = SettingsBean.getInstance();
        final String baseUrl = settings != null ? settings.getProperty(API_URL_SETTING) : null;
        if (baseUrl == null || baseUrl.isEmpty()) {
            return new HttpClientConnectionManager();
        }
        return new HttpClientConnectionManager() {
            @Override
            public String post(String url, String payload) throws IOException {
                return super.post(url.replaceFirst("^https://[^/]+", baseUrl), payload);
            }
        };
    }
}
