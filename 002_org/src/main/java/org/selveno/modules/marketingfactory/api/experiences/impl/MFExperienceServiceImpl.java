/*
 * Maps content nodes and node types to experience handlers. getExperience accepts only nodes of
 * type wemmix:wemContainer and returns the handler of the first known experience type the node
 * matches. For other containers it falls back to a CustomExperience. getExperienceTypes lists the
 * subtypes of the personalization and optimization container mixins, describing known ones from
 * the API_EXPERIENCE table and the rest as CUSTOM, and it needs nodeTypeRegistry to be set first.
 */
package org.selveno.modules.marketingfactory.api.experiences.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.selveno.modules.marketingfactory.api.experiences.MFExperience;
import org.selveno.modules.marketingfactory.api.experiences.MFExperienceService;
import org.selveno.modules.marketingfactory.api.experiences.MFExperienceType;
import org.selveno.modules.marketingfactory.api.experiences.impl.handlers.CustomExperience;
import org.selveno.modules.marketingfactory.api.experiences.impl.handlers.OptimizationTestContent;
import org.selveno.modules.marketingfactory.api.experiences.impl.handlers.OptimizationTestContentTemplate;
import org.selveno.modules.marketingfactory.api.experiences.impl.handlers.OptimizationTestPage;
import org.selveno.modules.marketingfactory.api.experiences.impl.handlers.OptimizationTestPageTemplate;
import org.selveno.modules.marketingfactory.api.experiences.impl.handlers.PersonalizationContent;
import org.selveno.modules.marketingfactory.api.experiences.impl.handlers.PersonalizationPage;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;

public class MFExperienceServiceImpl implements MFExperienceService {
    /**
     * Injected through setNodeTypeRegistry and read only by getExperienceTypesForNodeType.
     */
    private NodeTypeRegistry nodeTypeRegistry;

    /**
     * Table of known experience node types, each with its target, its kind, and a constructor for
     * its handler class.
     */
    private enum API_EXPERIENCE {

        PERSONALIZED_PAGE("wemmix:personalizedPage", Target.PAGE, Type.PERSONALIZATION, PersonalizationPage::new),
        PERSONALIZED_CONTENT("wemnt:personalizedContent", Target.CONTENT, Type.PERSONALIZATION, PersonalizationContent::new),
        OPTIMIZATION_TEST_PAGE("wemmix:optimizationTestPage", Target.PAGE, Type.OPTIMIZATION, OptimizationTestPage::new),
        OPTIMIZATION_TEST("wemnt:optimizationTest", Target.CONTENT, Type.OPTIMIZATION, OptimizationTestContent::new),
        OPTIMIZATION_CONTENT_TEMPLATE("wemnt:optimizationContentTemplate", Target.CONTENT_TEMPLATE, Type.OPTIMIZATION, OptimizationTestContentTemplate::new),
        OPTIMIZATION_PAGE_TEMPLATE("wemnt:optimizationPageTemplate", Target.PAGE_TEMPLATE, Type.OPTIMIZATION, OptimizationTestPageTemplate::new);

        private String nodeType;
        private Supplier<MFExperienceImpl> supplier;
        private Target target;
        private Type type;

        API_EXPERIENCE(String nodeType, Target target, Type type, Supplier<MFExperienceImpl> supplier) {
            this.nodeType = nodeType;
            this.supplier = supplier;
            this.target = target;
            this.type = type;
        }

        /**
         * Each call builds a fresh handler and a fresh MFExperienceType for the given node.
         */
        public MFExperience createInstance(JCRNodeWrapper contentNde) {
            MFExperienceImpl exp = supplier.get();
            exp.setContentNode(contentNde);
            exp.setExperienceType(new MFExperienceType(nodeType, type, target));
            return exp;
        }

        public String getNodeType() {
            return nodeType;
        }

        public Target getTarget() {
            return target;
        }

        public Type getType() {
            return type;
        }
    }

    @Override
    public MFExperience getExperience(JCRNodeWrapper contentNode) {
        try {
            if (contentNode.isNodeType("wemmix:wemContainer")) {
                // Constants are tested in declaration order and the first type the node matches
                // wins, so a node matching several types gets the handler of the earliest one.
                for (API_EXPERIENCE v : API_EXPERIENCE.values()) {
                    if (contentNode.isNodeType(v.getNodeType())) {
                        return v.createInstance(contentNode);
                    }
                }
                MFExperienceImpl customExperience = new CustomExperience();
                customExperience.setContentNode(contentNode);
                // A custom container's type name comes from its primary type. When the node
                // carries both container mixins, the optimization check runs last and its type is
                // kept. With neither mixin, the experience type stays unset.
                if (contentNode.isNodeType("wemmix:wemPersonalizationContainer")) {
                    customExperience.setExperienceType(new MFExperienceType(contentNode.getPrimaryNodeTypeName(),
                            Type.PERSONALIZATION, Target.CUSTOM));
                }
                if (contentNode.isNodeType("wemmix:wemOptimizationTestContainer")) {
                    customExperience.setExperienceType(new MFExperienceType(contentNode.getPrimaryNodeTypeName(),
                            Type.OPTIMIZATION, Target.CUSTOM));
                }
                return customExperience;
            }
            // Nodes that are not experience containers yield null, and repository errors are
            // rethrown as unchecked exceptions.
            return null;
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MFExperienceType> getExperienceTypes() {
        List<MFExperienceType> experienceTypes = new ArrayList<>();
        // Personalization types come first in the list, then optimization types.
        experienceTypes.addAll(getExperienceTypesForNodeType("wemmix:wemPersonalizationContainer"));
        experienceTypes.addAll(getExperienceTypesForNodeType("wemmix:wemOptimizationTestContainer"));
        return experienceTypes;
    }

    /**
     * Returns a new list on each call, which is empty when the base type has no subtypes.
     */
    private List<MFExperienceType> getExperienceTypesForNodeType(String nodeType) {
        List<MFExperienceType> typeTargetMap = new ArrayList<>();
        try {
            ExtendedNodeType experienceNodeType = nodeTypeRegistry.getNodeType(nodeType);
            // A subtype is described by its API_EXPERIENCE entry when its name matches one
            // exactly. Otherwise it is CUSTOM and its kind follows the base type passed in, so for
            // the two container mixins used above the throw is not reached.
            for (ExtendedNodeType experienceSubNodeType : experienceNodeType.getSubtypesAsList()) {
                String subNodeTypeName = experienceSubNodeType.getName();
                boolean added = false;
                for (API_EXPERIENCE v : API_EXPERIENCE.values()) {
                    if (subNodeTypeName.equals(v.getNodeType())) {
                        added = true;
                        typeTargetMap.add(new MFExperienceType(subNodeTypeName, v.getType(), v.getTarget()));
                    }
                }
                if (!added) {
                    Type type;
                    if (experienceNodeType.isNodeType("wemmix:wemPersonalizationContainer")) {
                        type = Type.PERSONALIZATION;
                    } else if (experienceNodeType.isNodeType("wemmix:wemOptimizationTestContainer")) {
                        type = Type.OPTIMIZATION;
                    } else throw new RuntimeException("Type " + nodeType + " is not a valid experience type");
                    typeTargetMap.add(new MFExperienceType(subNodeTypeName, type, Target.CUSTOM));
                }
            }
            return typeTargetMap;
        } catch (NoSuchNodeTypeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Must be called before getExperienceTypes, since every subtype lookup goes through this
     * registry.
     */
    public void setNodeTypeRegistry(NodeTypeRegistry nodeTypeRegistry) {
        this.nodeTypeRegistry = nodeTypeRegistry;
    }
}
