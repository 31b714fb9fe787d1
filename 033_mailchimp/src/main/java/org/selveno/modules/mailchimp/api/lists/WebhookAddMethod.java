package org.selveno.modules.mailchimp.api.lists;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

/**
 * Response is left as a generic MailChimpObject. actions and sources reuse WebHookResult's nested
 * types, so one structure serves reading and creating webhooks.
 */
@MailChimpMethod.Method(
	    name = "/lists/webhook-add",
	    version = MailChimpAPIVersion.v2_0
	)
	public class WebhookAddMethod
	     extends com.ecwid.mailchimp.MailChimpMethod <MailChimpObject>{

	        @MailChimpObject.Field
	        public String id;  //(required) The ID of the list to add the webhook to.

	        @MailChimpObject.Field
	        public String url; //(required) A valid URL for the Webhook - it cannot contain the word "mailchimp".

	        @MailChimpObject.Field
	        public WebHookResult.Actions actions; //A hash of actions to toggle

	        @MailChimpObject.Field
	        public WebHookResult.Sources sources; //A hash of sources to toggle
	    }
