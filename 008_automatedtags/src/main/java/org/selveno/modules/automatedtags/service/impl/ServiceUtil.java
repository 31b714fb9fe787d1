package org.selveno.modules.automatedtags.service.impl;

import com.amazonaws.services.rekognition.AmazonRekognition;
import com.amazonaws.services.rekognition.model.DetectLabelsRequest;
import com.amazonaws.services.rekognition.model.DetectLabelsResult;
import com.amazonaws.services.rekognition.model.Image;
import com.amazonaws.services.rekognition.model.Label;
import com.amazonaws.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.jcr.Binary;
import javax.jcr.RepositoryException;

import org.selveno.modules.automatedtags.utility.AutomatedTagsUtility;
import org.selveno.services.content.JCRNodeWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class is to Create the ByteBuffer from a binary data of the JCRNodeWrapper
 * and to Call the detectLabels, which uses the AWS Rekognition API to generate the AI
 * Tags for the given JCRNodeWrapper
 */
public class ServiceUtil {
    private static final Logger logger = LoggerFactory.getLogger(ServiceUtil.class);

    /**
     * Utility class, not meant to be instantiated.
     */
    private ServiceUtil() {
    }

    /**
     * This method is to call the AWS rekognition API addressed in rekognitionClient and
     * to provide the Result from AWS, which include the labels generated through AI
     *
     * @param byteBuffer
     * @param rekognitionClient
     * @return
     */
    public static CompletableFuture<AWSResponse> callDetectLabels(ByteBuffer byteBuffer, AmazonRekognition rekognitionClient, Map<String, String> properties) {
        // No executor is given, so the request runs on the common ForkJoinPool while the caller
        // blocks in join.
        return CompletableFuture.supplyAsync(() -> {
            // Limits come from automated-tags.maxTagsAdded and automated-tags.minConfidence,
            // falling back to 10 labels and 95 percent.
            DetectLabelsRequest request = new DetectLabelsRequest()
                    .withImage(new Image().withBytes(byteBuffer))
                    .withMaxLabels(AutomatedTagsUtility.getIntegerPropertyByConcatName(properties.get(String.format("%s%s%s", "automated-tags", ".", "maxTagsAdded")), AutomatedTagServiceImpl.DEFAULT_MAX_LABELS))
                    .withMinConfidence(AutomatedTagsUtility.getFloatPropertyByConcatName(properties.get(String.format("%s%s%s", "automated-tags", ".", "minConfidence")), AutomatedTagServiceImpl.DEFAULT_MIN_CONFIDENCE));

            // A client error completes the future exceptionally instead of producing an
            // unsuccessful AWSResponse.
            DetectLabelsResult result = rekognitionClient.detectLabels(request);
            // Only label names are kept; confidence scores are dropped.
            return new AWSResponse(result.getLabels().stream()
                    .map(Label::getName)
                    .collect(Collectors.toList()));
        });
    }

    /**
     * This method is to get the binary data of the from JCR Node Wrapper.
     *
     * @param node
     * @return
     * @throws RepositoryException
     */
    public static ByteBuffer getBinaryImageFromNode(JCRNodeWrapper node) throws RepositoryException {
        // Retrieve image.
        JCRNodeWrapper targetContent = node.getNode("jcr:content");
        targetContent.hasProperty("jcr:data");
        // Throws if the node has no jcr:content child or that child has no jcr:data property.
        Binary binary = targetContent.getProperty("jcr:data").getBinary();

        // Read binary image to byte buffer to send to AWS Rekognition.
        try (InputStream inputStream = binary.getStream()) {
            // The whole binary is read into memory before it is sent.
            return ByteBuffer.wrap(IOUtils.toByteArray(inputStream));
        } catch (IOException e) {
            logger.error("Error while getting image buffer", e);
        } finally {
            binary.dispose();
        }
        // Reached only when reading the stream failed; callers then receive a null buffer.
        return null;
    }

    /**
     * Object returned by the AWS Call.
     */
    public static class AWSResponse {
        /**
         * Labels returned by AWS Rekognition
         */
        private List<String> labels;

        /**
         * Indicates whether the request was successful
         */
        private boolean isSuccessful;

        /**
         * In case of exception, provides details
         */
        private Throwable error;

        /**
         * Constructor for successful requests.
         * @param labels List of labels envisaged by AWS
         */
        public AWSResponse(List<String> labels) {
            // Error stays null for a successful response.
            this.labels = labels;
            this.isSuccessful = true;
        }

        /**
         * Constructor for exceptional requests.
         * @param error Details of the error returned by AWS.
         */
        public AWSResponse(Throwable error) {
            // Labels stay null here, so check isSuccessful before calling getLabels.
            this.error = error;
            this.isSuccessful = false;
        }

        /**
         * Get the tags returned by AWS
         * @return the tags envisaged for this image.
         */
        public List<String> getLabels() {
            return labels;
        }

        /**
         * Indicates whether the request was successful
         * @return whether the request was successful.
         */
        public boolean isSuccessful() {
            return isSuccessful;
        }

        /**
         * Get the error details if any
         * @return details of the encountered error.
         */
        public Throwable getError() {
            return error;
        }
    }

    /**
     * Statistics of a tagging process
     */
    public static class TaggingStats {
        /**
         * Plain fields with no synchronization; the batch fills them on one thread after all tasks
         * have finished.
         */
        private int numberOrImages;

        private int numberOfErrors;

        private int numberOfLabels;

        private Instant startTime;

        private Instant stopTime;

        private List<String> errors = new ArrayList<>();

        public int getNumberOrImages() {
            return numberOrImages;
        }

        public void setNumberOrImages(int numberOrImages) {
            this.numberOrImages = numberOrImages;
        }

        public int getNumberOfErrors() {
            return numberOfErrors;
        }

        public void setNumberOfErrors(int numberOfErrors) {
            this.numberOfErrors = numberOfErrors;
        }

        public int getNumberOfLabels() {
            return numberOfLabels;
        }

        public void setNumberOfLabels(int numberOfLabels) {
            this.numberOfLabels = numberOfLabels;
        }

        public List<String> getErrors() {
            return errors;
        }

        public void setErrors(List<String> errors) {
            this.errors = errors;
        }

        public Instant getStartTime() {
            return startTime;
        }

        public void setStartTime(Instant startTime) {
            this.startTime = startTime;
        }

        public Instant getStopTime() {
            return stopTime;
        }

        public void setStopTime(Instant stopTime) {
            this.stopTime = stopTime;
        }

        /**
         * Start and stop times must both be set first, otherwise toString fails on null.
         */
        public void report() {
            logger.info(String.format("Tagging started at %s and finished at %s", startTime.toString(), stopTime.toString()));
            logger.info(String.format("Number of images sent to AWS: %d", numberOrImages));
            logger.info(String.format("Number of labels received from AWS: %d", numberOfLabels));
            logger.info(String.format("Number of errors thrown by AWS: %d", numberOfErrors));
            // An empty error list logs an empty string after the colon.
            logger.info(String.format("Error messages provided by AWS: %s", String.join("; ", errors)));
        }
    }
}
