/* Stand-in of the platform's GraphQL provider: marks a field of a GraphQL type that gets an OSGi service. */
package org.selveno.modules.graphql.provider.dxm.osgi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface GraphQLOsgiService {
}
