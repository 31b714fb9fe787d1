package org.selveno.modules.academyTwitterApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Builds the twitter4j client configuration of a site's Twitter account. The JSON store is on, so the raw JSON of
 * each tweet can be read back (TwitterObjectFactory.getRawJSON). The REST API base URL is the setting
 * twitter.restBaseURL: a system property of that name, else the module's twitter.properties.
 */
public final class TwitterConfiguration {

    private static final String REST_BASE_URL = "twitter.restBaseURL";

    private TwitterConfiguration() {
    }

    public static Configuration getTwitterConfiguration(boolean debugEnabled, boolean jsonStoreEnabled,
            String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) {
        return new ConfigurationBuilder().setDebugEnabled(debugEnabled).setJSONStoreEnabled(jsonStoreEnabled)
                .setOAuthConsumerKey(consumerKey).setOAuthConsumerSecret(consumerSecret)
                .setOAuthAccessToken(accessToken).setOAuthAccessTokenSecret(accessTokenSecret)
                .setRestBaseURL(restBaseUrl()).build();
    }

    /** The same with the JSON store on. */
    public static Configuration getTwitterConfiguration(boolean debugEnabled, String consumerKey,
            String consumerSecret, String accessToken, String accessTokenSecret) {
        return getTwitterConfiguration(debugEnabled, true, consumerKey, consumerSecret, accessToken,
                accessTokenSecret);
    }

    private static String restBaseUrl() {
        Properties settings = new Properties();
        try (InputStream in = TwitterConfiguration.class.getResourceAsStream("twitter.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return System.getProperty(REST_BASE_URL, settings.getProperty(REST_BASE_URL));
    }
}
