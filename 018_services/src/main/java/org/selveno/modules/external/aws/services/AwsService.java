package org.selveno.modules.external.aws.services;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.observation.EventListener;

import org.selveno.modules.external.aws.event.S3Event;
import org.selveno.modules.external.aws.sitesettings.models.AwsAccess;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRMountPointNode;

/**
 * Service interface to get AWS informations
 * This bean is a singleton :
 *  - the events queue is shared across all the clients using the S3 DataSources
 *  - the AWS SNS events listener is unique, we should not add several listeners to the SQS queue
 */

public interface AwsService {

    /**
     * Name under which this bean is registered and looked up. The interface relies on a single
     * instance, so the event queue and the SQS listener stay shared rather than duplicated.
     */
    String BEAN_NAME = "awsService";

    /**
     * Find all mountpoints path with type "jnt:awsS3Mount"
     * @param session
     * @return
     * @throws RepositoryException
     */
    List<String> getMountPointsPathList(JCRSessionWrapper session, boolean checkIsActivated) throws RepositoryException;

    /**
     * Find all active mountpoints path with type "jnt:awsS3Mount"
     * @param session
     * @return
     * @throws RepositoryException
     */
    List<String> getMountPointsPathList(JCRSessionWrapper session) throws RepositoryException;

    /**
     * Find all mountpoints node with type "jnt:awsS3Mount" and status isActivated = true
     * @param session
     * @return
     * @throws RepositoryException
     */
    List<JCRMountPointNode> getMountpointsNode(JCRSessionWrapper session) throws RepositoryException;

    /**
     * Find and return MountPoint access configs
     * @param mountPointPath
     * @throws RepositoryException
     * @return
     */
    AwsAccess getAccessConfig(String mountPointPath) throws RepositoryException;
    /**
     * Overload of getAccessConfig that takes the caller's session along with the mount point path.
     */
    AwsAccess getAccessConfig(JCRSessionWrapper session, String mountPointPath) throws RepositoryException;

    /**
     * Return all MountPoint access configurations
     * @param session
     * @return
     * @throws RepositoryException
     */
    Map<String,AwsAccess> getAccessConfigs(JCRSessionWrapper session) throws RepositoryException;
    /**
     * Overload of getAccessConfigs that also takes a mount point path. Like the overload above, it
     * returns AwsAccess values keyed by String.
     */
    Map<String,AwsAccess> getAccessConfigs(JCRSessionWrapper session, String mountPointPath) throws RepositoryException;

    /**
     * Register a bucket event listener (will be filtered by bucket)
     * @param listener
     */
    void addEventListener (EventListener listener);

    /**
     * Remove a registered bucket event listener
     * @param listener
     */
    void removeEventHandler(EventListener listener);

    /**
     * Push an event in the queue. The queue will be consumed only once per instance.
     * In a cluster, each node will have an event listener and will receive the event.
     * @param event
     */
    void addEvent(S3Event event);
}
