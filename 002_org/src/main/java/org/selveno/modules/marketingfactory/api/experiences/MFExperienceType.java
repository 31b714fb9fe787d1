package org.selveno.modules.marketingfactory.api.experiences;

/**
 * This class defines all possible type of MFExperience existing. This is usefull of defining experience without having
 * content node associated.
 */
public class MFExperienceType {

    private String nodeType;
    private MFExperienceService.Type type;
    private MFExperienceService.Target target;

    /**
     * Values are fixed at construction; there are no setters.
     */
    public MFExperienceType(String nodeType, MFExperienceService.Type type, MFExperienceService.Target target) {
        this.nodeType = nodeType;
        this.type = type;
        this.target = target;
    }

    public String getNodeType() {
        return nodeType;
    }

    public MFExperienceService.Type getType() {
        return type;
    }

    public MFExperienceService.Target getTarget() {
        return target;
    }
}
