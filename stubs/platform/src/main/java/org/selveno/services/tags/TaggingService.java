/*
 * Stand-in of the platform: tags are the values of a node's j:tagList (mixin jmix:tagged); a site's tag nodes
 * (/sites/{site}/tags/{tag}, jnt:tag) are what the older j:tags references point at.
 */
package org.selveno.services.tags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;

public class TaggingService {

    /** Adds the tags that the node does not carry yet and answers them; the caller saves the session. */
    public Collection<String> tag(JCRNodeWrapper node, List<String> tags) throws RepositoryException {
        Set<String> tagList = new LinkedHashSet<>();
        if (node.hasProperty("j:tagList")) {
            for (Value value : node.getProperty("j:tagList").getValues()) {
                tagList.add(value.getString());
            }
        }
        List<String> added = new ArrayList<>();
        for (String tag : tags) {
            if (tagList.add(tag)) {
                added.add(tag);
            }
        }
        if (!added.isEmpty()) {
            if (!node.isNodeType("jmix:tagged")) {
                node.addMixin("jmix:tagged");
            }
            node.setProperty("j:tagList", tagList.toArray(new String[0]));
        }
        return added;
    }

    /** Removes the tag from the node at path (the caller saves the session). */
    public void untag(String path, String tag, JCRSessionWrapper session) throws RepositoryException {
        JCRNodeWrapper node = session.getNode(path);
        if (node.hasProperty("j:tagList")) {
            List<String> tagList = new ArrayList<>();
            for (Value value : node.getProperty("j:tagList").getValues()) {
                if (!value.getString().equals(tag)) {
                    tagList.add(value.getString());
                }
            }
            node.setProperty("j:tagList", tagList.toArray(new String[0]));
        }
    }

    /** The tag node of the site (/sites/{siteKey}/tags/{tag}, type jnt:tag) read in the session, or null. */
    public JCRNodeWrapper getTag(String tag, String siteKey, JCRSessionWrapper session) throws RepositoryException {
        String path = "/sites/" + siteKey + "/tags/" + JCRContentUtils.escapeLocalNodeName(tag);
        return session.nodeExists(path) ? session.getNode(path) : null;
    }

    /** Creates the tag node of the site, saved. */
    public JCRNodeWrapper createTag(String tag, String siteKey) throws RepositoryException {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            JCRNodeWrapper site = session.getNode("/sites/" + siteKey);
            JCRNodeWrapper tags = site.hasNode("tags") ? site.getNode("tags") : site.addNode("tags", "nt:unstructured");
            JCRNodeWrapper tagNode = tags.addNode(JCRContentUtils.escapeLocalNodeName(tag), "jnt:tag");
            session.save();
            return tagNode;
        });
    }

    /** How tags are written: trimmed and in lower case. */
    public TagHandler getTagHandler() {
        return tag -> tag == null ? null : tag.trim().toLowerCase();
    }

    /** Turns a tag as typed into the tag as stored. */
    public interface TagHandler {
        String execute(String tag);
    }
}
