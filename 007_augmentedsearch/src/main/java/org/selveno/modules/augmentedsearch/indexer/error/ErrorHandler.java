package org.selveno.modules.augmentedsearch.indexer.error;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.selveno.modules.augmentedsearch.indexer.error.extractor.ErrorExtractor;
import org.quartz.SchedulerException;

/**
 * <p>
 * Make it possible to add errors to a map and record the errors in the repository. The successive calls to the
 * recordErrors methods are grouped by sites.
 * Only the last {@link ErrorHandlerImpl#ERROR_LIMIT} errors are stored in the repository.
 * This functionality can be disabled in the Augmented Search configuration.
 * </p>
 */
public interface ErrorHandler {
    /**
     * Record errors using a Quartz job.
     *
     * @param errors list of error extractors giving the site key and the error message to record
     */
    void recordErrorsInJob(List<ErrorExtractor> errors) throws SchedulerException;

    /**
     * Record errors in the repository in one go
     *
     * @param errors the error map keys contains the sites and the value a list of errors messages to record
     * @throws RepositoryException if we cannot save the nodes in the repository for example
     */
    void recordErrors(Map<String, List<String>> errors) throws RepositoryException ;
}
