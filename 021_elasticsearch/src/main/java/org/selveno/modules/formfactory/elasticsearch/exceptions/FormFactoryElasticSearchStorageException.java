package org.selveno.modules.formfactory.elasticsearch.exceptions;

/**
 * A failure of the Elasticsearch storage of form results: no connection, an index that could not be made, a job that
 * could not be scheduled.
 */
public class FormFactoryElasticSearchStorageException extends Exception {
    public FormFactoryElasticSearchStorageException(String s) {
        super(s);
    }

    public FormFactoryElasticSearchStorageException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
