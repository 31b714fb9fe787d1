/*
 * Answers a JSON request about a site's Twitter account: it connects, searches tweets by hashtag
 * or reads the account's own timeline. doExecute reads the "action" parameter and checks that the
 * site has a twitterSettings node. It then sends the request to one of three branches. All
 * branches share the static client and site-path fields. connectorConnection rebuilds the client
 * from the node's four credential properties, while the search and timeline branches go through
 * setTwitterSession, which builds a client only when none exists or the site has changed.
 */
package org.selveno.modules.academyTwitterApi.action;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.academyTwitterApi.TwitterConfiguration;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterObjectFactory;

public class ManageTwitterAccountAction extends Action{

	private static Logger logger = LoggerFactory.getLogger(ManageTwitterAccountAction.class);
	
	/**
	 * Static, so one client is shared by every request. It is rebuilt when a request comes from a
	 * site other than the one it was built for.
	 */
	private static Twitter twitter;

	/** Path of the site whose settings built the current client. */
	private static String twitterSitePath;

	/**
	 * Returns 400 only when the action parameter is absent. An action value that matches no branch
	 * still yields 200, with jsonAnswer left null.
	 */
	@Override
	public ActionResult doExecute(
			HttpServletRequest req, 
			RenderContext renderContext,
			Resource resource, 
			JCRSessionWrapper session,
			Map<String, List<String>> parameters, 
			URLResolver urlResolver)
					throws Exception {

		
		logger.info("doExecute: begins the ManageTwitter action.");

		//Validating the action parameter.
		if (!parameters.containsKey("action")) {
			return new ActionResult(HttpServletResponse.SC_BAD_REQUEST);
		}

		// Only the first value of the parameter is used; a key mapped to an empty list throws
		// here.
		String action = parameters.get("action").get(0);
		//Fails when the site has no twitter settings node.
		session.getNode(renderContext.getSite().getPath()+ "/twitterSettings");

		JSONObject jsonAnswer = null;
		logger.info("doExecute:  twitter action[{}].", action);
		// Matching is case-sensitive, so "ConnectorConnection" falls through every branch and
		// gives the null answer.
		if(action.equals("connectorConnection")){
			this.setTwitterSessionCC(session,renderContext);
			jsonAnswer = new JSONObject();
			jsonAnswer.put("result", "success");
			// Reports whether the client now in the static field can fetch its account id, so a
			// failed rebuild is judged on the previous client.
			jsonAnswer.put("authenticated", this.isAuthenticated());
		}else if(action.equals("searchConnection")){
			jsonAnswer = new JSONObject();
			jsonAnswer.put("result", "success");
			jsonAnswer.put("twitts", this.getTwittsByTag(session,renderContext,parameters));
		}else if(action.equals("timelineConnection")){
			jsonAnswer = new JSONObject();
			jsonAnswer.put("result", "success");
			jsonAnswer.put("twitts", this.getPerfilTwitts(session,renderContext));
		}

		return new ActionResult(HttpServletResponse.SC_OK, null, jsonAnswer);

	}

	/**
	 * Asks the client for its account id as a probe. Any exception, including a
	 * NullPointerException before any client exists, becomes false, so the declared exceptions
	 * never reach the caller.
	 */
	public boolean isAuthenticated() throws IllegalStateException, TwitterException {
		try{
			twitter.getId();
			return true;
		}catch (Exception e) {
			return false;
		}
	}

	/**
	 * Unlike setTwitterSession, this replaces the shared client unconditionally, so a
	 * connectorConnection request picks up edited credentials. A missing property becomes an empty
	 * string. On a RepositoryException the previous client and site path stay as they were.
	 */
	public void setTwitterSessionCC(JCRSessionWrapper session, RenderContext renderContext){
		try {

			logger.info("setTwitterSessionCC: getting the twitter session.");

			JCRNodeWrapper twitterConfigNode = session.getNode(renderContext.getSite().getPath()+ "/twitterSettings");
			String consumerKey = (twitterConfigNode.hasProperty("consumerKey"))?twitterConfigNode.getProperty("consumerKey").getString():"";
			String consumerSecret = (twitterConfigNode.hasProperty("consumerSecret"))?twitterConfigNode.getProperty("consumerSecret").getString():"";
			String accessToken = (twitterConfigNode.hasProperty("accessToken"))?twitterConfigNode.getProperty("accessToken").getString():"";
			String accessTokenSecret = (twitterConfigNode.hasProperty("accessTokenSecret"))?twitterConfigNode.getProperty("accessTokenSecret").getString():"";

			twitter = new TwitterFactory(TwitterConfiguration.getTwitterConfiguration(true, true,
					consumerKey, consumerSecret, accessToken, accessTokenSecret)).getInstance();
			twitterSitePath = renderContext.getSite().getPath();
			
			logger.info("getTwitterSessionCC: could  get the twitter session.");

		} catch (RepositoryException rex) {
			logger.error("getTwitterSessionCC: could not get the twitter session.",rex);
		}
	}

	/**
	 * Builds a client only when none exists for the current site. An existing client for the same
	 * site is reused even if its settings have changed since it was built.
	 */
	private void setTwitterSession(JCRSessionWrapper session, RenderContext renderContext){

		logger.info("setTwitterSession: getting the twitter session.");


		//Getting the twitter session.
		String sitePath = renderContext.getSite().getPath();
		// Example: a client built for /sites/a is replaced when a request for /sites/b arrives,
		// and a later request for /sites/a rebuilds it again.
		if(twitter==null || !sitePath.equals(twitterSitePath)){
			logger.debug("setTwitterSession: try to get a new twitter session.");
			// Cleared first so a failed repository read leaves twitter null, which the callers
			// check before querying, instead of leaving a client built for another site.
			twitter = null;
			try {
				JCRNodeWrapper twitterConfigNode = session.getNode(renderContext.getSite().getPath()+ "/twitterSettings");
				String consumerKey = (twitterConfigNode.hasProperty("consumerKey"))?twitterConfigNode.getProperty("consumerKey").getString():"";
				String consumerSecret = (twitterConfigNode.hasProperty("consumerSecret"))?twitterConfigNode.getProperty("consumerSecret").getString():"";
				String accessToken = (twitterConfigNode.hasProperty("accessToken"))?twitterConfigNode.getProperty("accessToken").getString():"";
				String accessTokenSecret = (twitterConfigNode.hasProperty("accessTokenSecret"))?twitterConfigNode.getProperty("accessTokenSecret").getString():"";
				twitter = new TwitterFactory(TwitterConfiguration.getTwitterConfiguration(true,
						consumerKey, consumerSecret, accessToken, accessTokenSecret)).getInstance();
				twitterSitePath = sitePath;

			} catch (RepositoryException rex) {
				logger.error("setTwitterSession: could not get the twitter session.",rex);
			}			
		}else{
			logger.debug("setTwitterSession: the twitter session already exists.");
		}
	}

	/**
	 * Always returns an array. It is empty when the hashtag parameter is missing, when no client
	 * could be built or when the search fails. The client is set up before the parameter is
	 * checked.
	 */
	public JSONArray getTwittsByTag(JCRSessionWrapper session, RenderContext renderContext, Map<String, List<String>> parameters)  {

		//Getting the twitter session.
		setTwitterSession(session,renderContext);
		
		//Creating the twitters array.
		JSONArray jsonArray = new JSONArray();

		// Validate parameters.
		if (!parameters.containsKey("hashtag")) {
			logger.error("getTwittsByTag: the hashtag must be setted.");
		}else if(twitter!=null){

			//Getting the hashtag parameter
			String hashtag = parameters.get("hashtag").get(0);
			logger.info("getTwittsByTag: Getting the twitters by tag {}.",hashtag);

			try {
				// The parameter is passed unchanged as the query text, so whether it carries a
				// leading '#' is up to the caller.
				Query query = new Query(hashtag);
				QueryResult result = twitter.search(query);

				for(Status status : result.getTweets()){
					// Each status is turned back into the JSON text twitter4j holds for it and
					// parsed into a JSONObject.
					jsonArray.put(new JSONObject(TwitterObjectFactory.getRawJSON(status)));
				}

			} catch (Exception tex) {
				logger.error("getTwittsByTag: the Twitter Query return a error searching by tag {}.",hashtag, tex);
			} 
		}
		return jsonArray;
	}

	/**
	 * Reads the timeline of the account the credentials belong to, using twitter4j's no-argument
	 * call. Errors are logged, and whatever was collected before them is returned.
	 */
	public JSONArray getPerfilTwitts(JCRSessionWrapper session, RenderContext renderContext)  {

		logger.info("getPerfilTwitts: Getting the twitters by tag perfil.");

		//Getting the twitter session.
		setTwitterSession(session,renderContext);
		
		//Creating the twitters arrays.
		JSONArray jsonArray = new JSONArray();

		if(twitter!=null){
			try {

				for(Status status : twitter.getUserTimeline()){
					jsonArray.put(new JSONObject(TwitterObjectFactory.getRawJSON(status)));
				}

			} catch (Exception tex) {
				logger.error("getPerfilTwitts: the Twitter return a error searching by perfil.", tex);
			} 
		}

		return jsonArray;
	}

}
