/* Stand-in of the platform: the query manager of a workspace, under the name most modules import. */
package org.selveno.services.content;

public interface QueryManagerWrapper extends org.selveno.services.query.QueryManagerWrapper {
}
