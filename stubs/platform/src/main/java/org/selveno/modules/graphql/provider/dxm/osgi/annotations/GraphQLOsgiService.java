/*
 * Stand-in of the platform's GraphQL provider module: marks an @Inject setter or field of a GraphQL type that the
 * endpoint calls (or sets) with the OSGi service of its type when a field answers an object of that type.
 */
package org.selveno.modules.graphql.provider.dxm.osgi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface GraphQLOsgiService {
}
