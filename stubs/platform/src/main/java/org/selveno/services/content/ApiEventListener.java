/* Stand-in of the platform: marks a content listener that also receives the events of API (GraphQL, REST) changes. */
package org.selveno.services.content;

public interface ApiEventListener {
}
