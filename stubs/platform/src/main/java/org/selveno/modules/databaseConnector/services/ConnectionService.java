/* Stand-in of the platform's database-connector module: the service that each configured connection registers. */
package org.selveno.modules.databaseConnector.services;

public interface ConnectionService {

    Object getClient();
}
