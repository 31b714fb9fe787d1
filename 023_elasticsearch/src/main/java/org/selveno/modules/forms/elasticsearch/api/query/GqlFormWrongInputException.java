/*
 * GraphQL client exception for bad input that is always reported with the ValidationError type;
 * formResults throws it for a non-positive page or a negative size.
 */
package org.selveno.modules.forms.elasticsearch.api.query;

import graphql.ErrorType;

import org.selveno.modules.graphql.provider.dxm.BaseGqlClientException;

/**
 * Exception representing wrong input from GQL.
 */
public class GqlFormWrongInputException extends BaseGqlClientException {

  public GqlFormWrongInputException(String message) {
    super(message, ErrorType.ValidationError);
  }

}
