/*
 * Client-facing GraphQL exception that reports invalid form query arguments, classified as a
 * validation error.
 */
package org.selveno.modules.formfactory.elasticsearch.api.query;

import graphql.ErrorType;

import org.selveno.modules.graphql.provider.dxm.BaseGqlClientException;

public class GqlFormWrongInputException extends BaseGqlClientException {

    public GqlFormWrongInputException(String message) {
        super(message, ErrorType.ValidationError);
    }
}
