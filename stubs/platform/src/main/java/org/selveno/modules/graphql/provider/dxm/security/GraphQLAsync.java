/* Stand-in of the platform's GraphQL provider module: marks a field whose data fetcher answers asynchronously. */
package org.selveno.modules.graphql.provider.dxm.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface GraphQLAsync {
}
