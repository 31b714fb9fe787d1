/*
 * Stand-in of the platform's GraphQL provider module: the GraphQL object of a node. The stand-in has no
 * specialized types registered, so every node is a JCRNode.
 */
package org.selveno.modules.graphql.provider.dxm.node;

import org.selveno.services.content.JCRNodeWrapper;

public final class SpecializedTypesHandler {

    private SpecializedTypesHandler() {
    }

    public static GqlJcrNode getNode(JCRNodeWrapper node) {
        return new GqlJcrNode(node);
    }
}
