/*
 * Maps a method name to a MailChimp API method object and runs it with a given API key, returning
 * the reply as a Gson tree. Only "list", "GetAccountDetails" and "helper/account-details" are
 * accepted; any other name throws IllegalArgumentException.
 */
package org.selveno.modules.mailchimp.api;

import com.ecwid.mailchimp.MailChimpClient;
import com.ecwid.mailchimp.MailChimpException;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.internal.gson.MailChimpGsonFactory;
import com.ecwid.mailchimp.method.v1_3.helper.GetAccountDetailsMethod;
import com.ecwid.mailchimp.method.v2_0.lists.ListMethod;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;

import org.selveno.modules.mailchimp.api.helpers.AccountDetailsMethod;

public class Tools {
    public static MailChimpMethod getMethodByName(String methodName) {
        if("list".equals(methodName)) {
            return new ListMethod();
        }
        if("GetAccountDetails".equals(methodName)) {
            return new GetAccountDetailsMethod();
        }
        if("helper/account-details".equals(methodName)) {
            return new AccountDetailsMethod();
        }

        throw new IllegalArgumentException("Unknown method "+methodName);
    }

    /**
     * Builds a new client over MailChimpAPI.connectionManager() for each call and serializes the
     * reply with the library's own Gson. I/O and MailChimp errors propagate to the caller.
     */
    public static JsonElement doMailChimpAction(String apiKey,String methodName) throws IOException, MailChimpException {
        MailChimpMethod method = getMethodByName(methodName);
        method.apikey = apiKey;
        MailChimpClient mailChimpClient = new MailChimpClient(MailChimpAPI.connectionManager());
        Gson gson = MailChimpGsonFactory.createGson();
        return gson.toJsonTree(mailChimpClient.execute(method));
    }
}
