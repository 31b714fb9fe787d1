/*
 * Value object pairing a JCR node type name with its experience Type and Target, all three set
 * only by the constructor.
 */
package org.selveno.modules.jexperience.api.experiences;

public class ExperienceType {

    private String nodeType;

    private ExperienceService.Type type;

    private ExperienceService.Target target;

    public ExperienceType(String nodeType, ExperienceService.Type type, ExperienceService.Target target) {
        this.nodeType = nodeType;
        this.type = type;
        this.target = target;
    }

    public String getNodeType() {
        return nodeType;
    }

    public ExperienceService.Type getType() {
        return type;
    }

    public ExperienceService.Target getTarget() {
        return target;
    }
}
