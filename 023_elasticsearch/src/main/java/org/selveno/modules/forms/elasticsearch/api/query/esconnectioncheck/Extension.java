package org.selveno.modules.forms.elasticsearch.api.query.esconnectioncheck;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.forms.elasticsearch.api.query.FFESQuery;
import org.selveno.modules.forms.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.forms.elasticsearch.storage.FormESStorageService;
import org.selveno.services.SpringContextSingleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if it is possible to reach elasticsearch cluster for the form it is called on.
 */

@GraphQLTypeExtension(FFESQuery.class)
public class Extension {

  private static Logger logger = LoggerFactory.getLogger(Extension.class);

  private Extension() {
    super();
  }

  /**
   * Checks if it is possible to reach elasticsearch cluster for the form it is called on.
   *
   * @param formUUID the form id for which the connection is checked
   * @return returns true if a connection could be obtained, false otherwise.
   */
  @GraphQLField
  public static Boolean hasValidESConnection(@GraphQLNonNull @GraphQLName("formId") String formUUID) {
    FormESStorageService formESStorageService = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
    try {
      formESStorageService.getElasticsearchConnectionByForm(formUUID);
    } catch (FormFactoryElasticSearchStorageException e) {
      logger.error("Error with elasticsearch connection", e);
      return false;
    }
    return true;
  }
}
