package org.selveno.modules.external.aws.event;

/**
 * An S3 bucket event queued by {@link org.selveno.modules.external.aws.services.AwsService#addEvent(S3Event)}.
 */
public class S3Event {
}
