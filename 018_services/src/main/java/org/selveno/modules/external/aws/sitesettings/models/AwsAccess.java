package org.selveno.modules.external.aws.sitesettings.models;

/**
 * The access configuration of an S3 mount point, as returned by
 * {@link org.selveno.modules.external.aws.services.AwsService#getAccessConfig(String)}.
 */
public class AwsAccess {
}
