/* Stand-in of the platform: tags are the values of a node's j:tagList (mixin jmix:tagged). */
package org.selveno.services.tags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.services.content.JCRNodeWrapper;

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

    /** How tags are written: trimmed and in lower case. */
    public TagHandler getTagHandler() {
        return tag -> tag == null ? null : tag.trim().toLowerCase();
    }

    /** Turns a tag as typed into the tag as stored. */
    public interface TagHandler {
        String execute(String tag);
    }
}
