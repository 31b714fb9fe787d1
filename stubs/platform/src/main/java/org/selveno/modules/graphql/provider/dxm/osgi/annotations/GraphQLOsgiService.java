/*
 * Stand-in of the platform's GraphQL provider module: marks an @Inject setter of a GraphQL type that the
 * endpoint calls with the OSGi service of its parameter type when a field answers an object of that type.
 */
package org.selveno.modules.graphql.provider.dxm.osgi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GraphQLOsgiService {
}
