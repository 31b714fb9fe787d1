/*
 * Handles three tagging requests on a list of node identifiers passed as "uuids": it lists the
 * distinct tags already on them, removes one tag from all of them, or adds new tags. doExecute
 * picks the branch from the parameters it finds, checking "allTags" first, then "removeTag"
 * together with "oldTag", and falls through to tagging otherwise. The injected tagging service
 * does the remove and add work, and its setter must be called before such a request runs. The list
 * request answers with a JSON body of tags, and the write requests save the session after all
 * nodes are processed.
 */
package org.selveno.modules.docspace.actions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.tags.TaggingService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipleTagAction extends Action {
	
	private static transient Logger logger = LoggerFactory.getLogger(MultipleTagAction.class);
	
	private TaggingService taggingService;
	
	@Override
	public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
			JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver)
			throws Exception {
		// Listing wins over the other modes: if "allTags" is present, every other parameter is
		// ignored. A null from getTags means a repository or JSON error was already logged, and it
		// becomes a bad-request result.
		if (parameters.get("allTags") != null) {
			List<String> uuids = parameters.get("uuids");
			JSONObject result = getTags(session, uuids);
			if (result == null) {
				return ActionResult.BAD_REQUEST;
			}
			return new ActionResult(200, null, result);
		}
		// Both "removeTag" and "oldTag" must be present, and only the first "oldTag" value is
		// used. removeTag rethrows repository failures unchecked, so the save below is skipped
		// when one happens.
		if (parameters.get("removeTag") != null && parameters.get("oldTag") != null) {
			List<String> uuids = parameters.get("uuids");
			removeTag(session, uuids, parameters.get("oldTag").get(0));
			session.save();
			return ActionResult.OK;
		}
		List<String> uuids = parameters.get("uuids");
		// These checks only run when the JVM has assertions enabled.
		assert uuids != null && !uuids.isEmpty();
		List<String> newTags = parameters.get("newTag");
		assert newTags!= null && newTags.size() > 0;
		// Collects what the tagging service reports as added for each node. Being a set, it merges
		// duplicates, so a tag added to several nodes appears once in the response.
		Set<String> addedTags = new HashSet<String>();
		try {
			for (String uuid: uuids) {
				final JCRNodeWrapper node = session.getNodeByUUID(uuid);
				// Folders are skipped, so a request naming only folders returns an empty addedTags
				// and saves nothing.
				if (!node.isNodeType("jnt:folder")) {
					addedTags.addAll(taggingService.tag(node, newTags));
				}
			}
			// The save happens only when the tagging service returned at least one tag for some
			// node.
			if (!addedTags.isEmpty()) {
				session.save();
			}	
		} catch (RepositoryException e) {
			logger.error(e.getMessage(), e);
			return ActionResult.BAD_REQUEST;
		}
		JSONObject result = new JSONObject();
		result.put("addedTags", addedTags);
		return new ActionResult(200, null, result);
	}
	
	public void setTaggingService(TaggingService taggingService) {
		this.taggingService = taggingService;
	}

	/**
	 * Builds {"tags": [...]} from notes, files and images that carry j:tagList, and skips other
	 * node types. Each value appears once, in first-seen order; for example, nodes tagged [a, b]
	 * and [b, c] give ["a", "b", "c"]. It returns null after logging a repository or JSON error.
	 */
	private JSONObject getTags(JCRSessionWrapper session, List<String> uuids) {
		JSONObject result = new JSONObject();
		JSONArray props = new JSONArray();
		List<String> seenTags = new ArrayList<String>();
		try {
			for (String uuid : uuids) {
				JCRNodeWrapper node = session.getNodeByUUID(uuid);
				if ((node.isNodeType("docnt:note") || node.isNodeType("jnt:file")
						|| node.isNodeType("jnt:image")) && node.hasProperty("j:tagList")) {
					JCRPropertyWrapper tagList = node.getProperty("j:tagList");
					JCRValueWrapper[] values = tagList.getValues();
					for (int i = 0; i < values.length; i++) {
						String value = values[i].getString();
						if (!seenTags.contains(value)) {
							seenTags.add(value);
							props.put(value);
						}
					}
				}
			}
			result.put("tags", props);
			return result;
		} catch (RepositoryException e) {
			logger.error(e.getMessage(),e);
		} catch (JSONException e1) {
			logger.error(e1.getMessage(),e1);
		}
		return null;
	}
	
	/**
	 * Untags each node by its path in the caller's session, with no node-type filter, unlike the
	 * add path. The first repository error stops the loop and is rethrown as a RuntimeException.
	 */
	private void removeTag(JCRSessionWrapper session, List<String> uuids, String tag) {
		try {
			for (String uuid : uuids) {
				JCRNodeWrapper node = session.getNodeByUUID(uuid);
				taggingService.untag(node.getPath(), tag, session);
			}
		} catch (RepositoryException e) {
			logger.error(e.getMessage(),e);
			throw new RuntimeException(e);
		}
	}
}
