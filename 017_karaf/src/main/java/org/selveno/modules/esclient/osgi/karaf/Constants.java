/*
 * Defines one shared string constant, connection_id, for the EsClient shell command package.
 */
package org.selveno.modules.esclient.osgi.karaf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constants for EsClient commands package.
 */
public class Constants {

    private static final Logger logger = LoggerFactory.getLogger(Constants.class);

    public static final String CONNECTION_ID = "connection_id";

}
