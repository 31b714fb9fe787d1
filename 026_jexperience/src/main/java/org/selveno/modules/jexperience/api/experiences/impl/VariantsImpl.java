/*
 * Base for an experience's variant set: it holds the experience node and variant list, picks a
 * variant at random and reads traffic allocation from the node. getRandom either follows
 * per-variant allocations or draws uniformly, with one Random shared by all instances.
 * setExperienceNode must be called before getTrafficAllocation, which reads that node.
 */
package org.selveno.modules.jexperience.api.experiences.impl;

import java.util.List;
import java.util.Random;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.jexperience.api.experiences.variant.Variant;
import org.selveno.modules.jexperience.api.experiences.variant.Variants;
import org.selveno.services.content.JCRNodeWrapper;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VariantsImpl implements Variants {
    public static final Logger logger = LoggerFactory.getLogger(VariantsImpl.class);
    protected JCRNodeWrapper experienceNode;
    protected List<Variant> variants;

    protected boolean orderedVariants = false;

    /**
     * Static, so every instance draws from this one generator rather than creating its own.
     */
    private static final Random RANDOM = new Random();

    @Override
    public Variant getRandom() throws JSONException, RepositoryException {
        List<Variant> variants = get();
        // Allocations are used only when every variant has one; a single null allocation switches
        // the whole draw to a uniform pick.
        boolean useAllocation = true;
        for (Variant variant : variants) {
            if (variant.getAllocation() == null) {
                useAllocation = false;
                break;
            }
        }
        if (useAllocation) {
            // Draws 0 to 99. With allocations 30 and 70, draws 0 to 29 pick the first variant and
            // 30 to 99 the second. If the allocations add up to less than the draw, or the list is
            // empty, nothing matches and null is returned.
            int random = RANDOM.nextInt(100);

            int cumulativeProbability = 0;
            for (Variant variant : variants) {
                cumulativeProbability += variant.getAllocation();
                if (random < cumulativeProbability) {
                    return variant;
                }
            }
        } else {
            // Uniform pick, e.g. three variants give each a one-in-three chance; an empty list
            // makes nextInt(0) throw IllegalArgumentException.
            int random = RANDOM.nextInt(variants.size());
            return variants.get(random);
        }
        return null;
    }

    protected JSONObject getTrafficAllocation() throws RepositoryException, JSONException {
        // Get traffic allocation
        JSONObject variantsTraffic = new JSONObject();
        // Parsed only when the property exists and is not blank, otherwise an empty object is
        // returned; malformed JSON throws JSONException to the caller.
        if (experienceNode.hasProperty("wem:variantsTraffic") && StringUtils.isNotBlank(experienceNode.getPropertyAsString("wem:variantsTraffic"))) {
            variantsTraffic = new JSONObject(experienceNode.getPropertyAsString("wem:variantsTraffic"));
        }

        return variantsTraffic;
    }

    /**
     * setter for the experience node
     *
     * @param experienceNode
     */
    public void setExperienceNode(JCRNodeWrapper experienceNode) {
        this.experienceNode = experienceNode;
    }

    public void setOrderedVariants(boolean orderedVariants) {
        this.orderedVariants = orderedVariants;
    }
}
