/* Stand-in of the platform's GraphQL provider module: marks a GraphQL type of nodes of a given node type. */
package org.selveno.modules.graphql.provider.dxm.node;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SpecializedType {

    /** The node type. */
    String value();
}
