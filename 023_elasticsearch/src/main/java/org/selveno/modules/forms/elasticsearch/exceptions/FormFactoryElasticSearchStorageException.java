/*
 * Checked exception for Elasticsearch storage failures, carrying a message and optionally the
 * underlying cause.
 */
package org.selveno.modules.forms.elasticsearch.exceptions;

public class FormFactoryElasticSearchStorageException extends Exception {
    public FormFactoryElasticSearchStorageException(String s) {
        super(s);
    }

    public FormFactoryElasticSearchStorageException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
