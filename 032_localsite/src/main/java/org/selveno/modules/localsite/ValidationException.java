/*
 * Signals a rejected localized-copy request. It records a category plus the master and local paths
 * involved. Because it extends RepositoryException, methods that only declare RepositoryException
 * can still throw it. LocalizationMutation copies these three fields into GraphQL error
 * extensions.
 */
package org.selveno.modules.localsite;

import javax.jcr.RepositoryException;

public class ValidationException extends RepositoryException {
    public enum Type {
        ALREADY_EXIST,
        SAME_SITE,
        TRANSITIVE_COPY,
        COPY_IN_COPY,
        INVALID_TYPE,
        INVALID_LANGUAGES
    }

    private Type type;
    private String masterPath;
    private String localPath;

    public ValidationException(String message, Type type, String masterPath, String localPath) {
        super(message);
        this.type = type;
        this.masterPath = masterPath;
        this.localPath = localPath;
    }

    public Type getType() {
        return type;
    }
    
    public String getMasterPath() {
        return masterPath;
    }
    
    public String getLocalPath() {
        return localPath;
    }
}
