/*
 * Gives a view component the tweets for a hashtag, or the account's timeline, as lists of
 * twitter4j Status objects. An instance is set up through setters (render context, hashtag and
 * four credential fields) before its other methods are called. The client and its site path are
 * static, so all instances share them. setTwitterSession reads credentials from the site's
 * twitterSettings node and rebuilds the client when none exists or the site differs.
 * getTwitterSessionWP rebuilds it from the credentials set on the instance.
 */
package org.selveno.modules.academyTwitterApi.action;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.academyTwitterApi.TwitterConfiguration;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.RenderContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

public class TwitterUtil{
	
	
	// initialize the Logger
	private static final Logger logger = LoggerFactory.getLogger(TwitterUtil.class);

	/**
	 * Static, so every instance shares the client. It is rebuilt when an instance of another site
	 * needs it.
	 */
	private static Twitter twitter;

	/** Path of the site whose settings built the current client. */
	private static String twitterSitePath;

	//The current render context
	private RenderContext renderContext;

	//The twitter search hashtag
	private String hashtag;
	
	/**
	 * These credential fields are read only by getTwitterSessionWP; setTwitterSession takes its
	 * credentials from the repository instead.
	 */
	private String consumerKey;
	private String consumerSecret;
	private String accessToken;
	private String accessTokenSecret;
	
	
	/**
	 * Returns true once a new client is built from this instance's credential fields. It returns
	 * false only on a RepositoryException, which the lookup of the site's twitterSettings node
	 * raises when that node is missing. renderContext must be set first, and the new client
	 * replaces the one every instance shares.
	 */
	public boolean getTwitterSessionWP(){
		try {
			//Fails when the site has no twitter settings node.
			JCRTemplate.getInstance().getSessionFactory().getCurrentUserSession().getNode(renderContext.getSite().getPath()+ "/twitterSettings");

			twitter = new TwitterFactory(TwitterConfiguration.getTwitterConfiguration(true, true,
					consumerKey, consumerSecret, accessToken, accessTokenSecret)).getInstance();
			twitterSitePath = renderContext.getSite().getPath();
		
		logger.info("getTwitterSessionWP: could  get the twitter session.");
		return true;

	} catch (RepositoryException rex) {
		logger.error("getTwitterSessionWP: could not get the twitter session.",rex);
		return false;
	}

	
	}
	private void setTwitterSession(){

		logger.info("setTwitterSession: getting the twitter session.");


		//Getting the twitter session.
		if(twitter==null || renderContext != null && !renderContext.getSite().getPath().equals(twitterSitePath)){
			logger.debug("setTwitterSession: try to get a new twitter session.");
			// Cleared before the context check, so a null context or a failed repository read
			// leaves twitter null, and both list methods then return an empty list.
			twitter = null;
			if(renderContext == null){
				logger.error("setTwitterSession: the RenderContext is null, must be setted.");
				return;
			}
			try {
				JCRNodeWrapper twitterConfigNode = JCRTemplate.getInstance().getSessionFactory().getCurrentUserSession().getNode(renderContext.getSite().getPath()+ "/twitterSettings");
		
				String oAuthConsumerKey = (twitterConfigNode.hasProperty("consumerKey"))?twitterConfigNode.getProperty("consumerKey").getString():"";
				String oAuthConsumerSecret = (twitterConfigNode.hasProperty("consumerSecret"))?twitterConfigNode.getProperty("consumerSecret").getString():"";
				String oAuthAccessToken = (twitterConfigNode.hasProperty("accessToken"))?twitterConfigNode.getProperty("accessToken").getString():"";
				String oAuthAccessTokenSecret = (twitterConfigNode.hasProperty("accessTokenSecret"))?twitterConfigNode.getProperty("accessTokenSecret").getString():"";
				
				twitter = new TwitterFactory(TwitterConfiguration.getTwitterConfiguration(true,
						oAuthConsumerKey, oAuthConsumerSecret, oAuthAccessToken, oAuthAccessTokenSecret)).getInstance();
				twitterSitePath = renderContext.getSite().getPath();

			} catch (RepositoryException rex) {
				logger.error("setTwitterSession: could not get the twitter session.",rex);
			}			
		}else{
			logger.debug("setTwitterSession: the twitter session already exists.");
		}
	}

	/**
	 * A hashtag looked up from the faculty page is stored in the field, so later calls on the same
	 * instance reuse it without walking the tree again. Returns an empty list when no faculty page
	 * is found, no client exists or the search fails. Repository errors from the lookup are thrown
	 * to the caller.
	 */
	public List<Status> getTwittsByTag() throws RepositoryException  {

		if(this.hashtag == null || StringUtils.isEmpty(this.hashtag)){
			logger.info("getTwittsByTag: Hashtag property is not setted in the component. Getting the twitters by hashtag from faculty page {}.",this.hashtag);

			//Getting the node of the main resource
			JCRNodeWrapper mainResource = renderContext.getMainResource().getNode();

			//Getting the current faculty
			JCRNodeWrapper currentFaculty = ((mainResource.isNodeType("jantmix:facultyPage"))?
					mainResource:JCRContentUtils.getParentOfType(mainResource, "jantmix:facultyPage"));

			if(currentFaculty == null) return new ArrayList<Status>();

			logger.debug("getTwittsByTag:Faculty: " + currentFaculty.getDisplayableName());

			this.hashtag = currentFaculty.getPropertyAsString("twitterHashTag");

			logger.debug("getTwittsByTag:Hahstag: " + this.hashtag);


		}

		//Getting the twitter session.
		setTwitterSession();

		//Creating the twitters arrays.
		if(twitter==null) return new ArrayList<Status>();
		List<Status> statuses = new ArrayList<Status>();

		try {

			Query query = new Query(this.hashtag);
			QueryResult result = twitter.search(query);
			for(Status status : result.getTweets()){
				statuses.add(status);
			}

		} catch (TwitterException tex) {
			logger.error("getTwittsByTag: the Twitter Query return a error searching by tag {}.",this.hashtag, tex);
		} 


		return statuses;
	}

	/**
	 * A render context is needed only to build a client or to detect a site change. While a shared
	 * client exists, an instance without a context still reads that client's timeline.
	 */
	public List<Status> getPerfilTwitts()  {

		logger.info("getPerfilTwitts: Getting the twitters by tag perfil.");
		//Getting the twitter session.
		setTwitterSession();

		//Creating the twitters arrays.
		if(twitter==null) return new ArrayList<Status>();
		List<Status> statuses = new ArrayList<Status>();

		try {

			for(Status status : twitter.getUserTimeline()){
				statuses.add(status);
			}

		} catch (TwitterException tex) {
			logger.error("getPerfilTwitts: the Twitter return a error searching by perfil.", tex);
		} 


		return statuses;
	}

	
	/**
	 * Any exception, including a NullPointerException before any client has been built, yields
	 * false, so the declared exceptions never escape.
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
	 * @return the renderContext
	 */
	public RenderContext getRenderContext() {
		return renderContext;
	}

	/**
	 * @param renderContext the renderContext to set
	 */
	public void setRenderContext(RenderContext renderContext) {
		this.renderContext = renderContext;
	}

	/**
	 * @return the hashtag
	 */
	public String getHashtag() {
		return hashtag;
	}

	/**
	 * @param hashtag the hashtag to set
	 */
	public void setHashtag(String hashtag) {
		this.hashtag = hashtag;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}
	public String getConsumerSecret() {
		return consumerSecret;
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}

	public void setAccessTokenSecret(String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;
	}

}
