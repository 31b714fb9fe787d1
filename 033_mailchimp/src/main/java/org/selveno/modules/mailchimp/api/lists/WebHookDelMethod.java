package org.selveno.modules.mailchimp.api.lists;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;
import com.ecwid.mailchimp.method.v2_0.lists.DummyResult;

/**
 * Result type is the library's DummyResult; id and url together name the webhook to remove.
 */
@MailChimpMethod.Method(
	    name = "/lists/webhook-del",
	    version = MailChimpAPIVersion.v2_0
	)
	public class WebHookDelMethod
	     extends com.ecwid.mailchimp.MailChimpMethod <DummyResult> {

	        @MailChimpObject.Field
	        public String id;  //(required) The list ID to delete the webhook from.

	        @MailChimpObject.Field
	        public String url;  //(required) The URL of a webhook on the list
	    }
