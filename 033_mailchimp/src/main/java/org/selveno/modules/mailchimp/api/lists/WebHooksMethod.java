/*
 * Request for the lists/webhooks call. The reply is read as a list of WebHookResult entries, not a
 * single object, and id names the list.
 */
package org.selveno.modules.mailchimp.api.lists;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

import java.util.List;

@MailChimpMethod.Method(
	    name = "/lists/webhooks",
	    version = MailChimpAPIVersion.v2_0
	)
	public class WebHooksMethod
	     extends com.ecwid.mailchimp.MailChimpMethod <List<WebHookResult>> {

	        @MailChimpObject.Field
	        public String id;  //(required) The list ID to pull webhooks for.
	    }
