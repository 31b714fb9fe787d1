package org.selveno.modules.automatedtags.service;

import com.amazonaws.services.rekognition.AmazonRekognition;

import java.util.List;

import javax.jcr.RepositoryException;

import org.selveno.modules.automatedtags.AutomatedTagException;
import org.selveno.modules.automatedtags.service.impl.ServiceUtil;
import org.selveno.services.content.JCRNodeWrapper;

/**
 * Interface to tag images with AWS Rekognition.
 */
public interface AutomatedTagService {
    /**
     * Generate the tags for this node with AWS and save them.
     * @param uuid
     * @return
     * @throws AutomatedTagException
     */
    ServiceUtil.AWSResponse tagNode(String uuid) throws AutomatedTagException;

    /**
     * Generate the tags for this node with AWS and save them.
     * @param nodeWrapper
     * @return
     * @throws AutomatedTagException
     */
    ServiceUtil.AWSResponse tagNode(JCRNodeWrapper nodeWrapper) throws AutomatedTagException;

    /**
     * Generate the tags for this node with AWS .
     * @param uuid
     * @return
     * @throws AutomatedTagException
     * @throws RepositoryException
     */
    ServiceUtil.AWSResponse tagsForNode(String uuid) throws AutomatedTagException, RepositoryException;

    /**
     * Generate the tags for a list of nodes with AWS.
     * @param paths
     * @throws AutomatedTagException
     */
    void tagNodes(List<String> paths) throws AutomatedTagException;

    /**
     * Launch a set of jobs to tag the requisted nodes.
     * @param paths
     * @return
     * @throws AutomatedTagException
     * @throws RepositoryException
     */
    boolean launchTagImagesJob(List<String> paths) throws AutomatedTagException, RepositoryException;

    /**
     * Lets a client be supplied from outside; the implementation builds one from configuration
     * only when none was set.
     */
    void setAmazonRekognition(AmazonRekognition amazonRekognition);
}
