package org.selveno.modules.forms.elasticsearch.api.mutation.deleteformresult;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.selveno.modules.forms.elasticsearch.api.mutation.FFESMutation;
import org.selveno.modules.forms.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.forms.elasticsearch.storage.FormESStorageService;
import org.selveno.services.SpringContextSingleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphQLTypeExtension(FFESMutation.class)
public class Extension {

  private static Logger logger = LoggerFactory.getLogger(Extension.class);


  /**
   * Delete a single form entry from the backend. If there is any issue with the connection to the backend
   * the error is logged and false is returned.
   *
   * @param formUUID     The given form id by which the submission should be searched
   * @param submissionId The given submission id by which the submission shall be deleted
   * @return returns true if the deletion reported no failures
   */
  @GraphQLField
  public static boolean deleteFormResult(@GraphQLNonNull @GraphQLName("formId") String formUUID, @GraphQLNonNull @GraphQLName("submissionId") String submissionId) {
    FormESStorageService formESStorageService = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
    try {
      RestHighLevelClient esConnection = formESStorageService.getElasticsearchConnectionByForm(formUUID);
      BulkResponse bulkResponse = formESStorageService.deleteResult(esConnection, formUUID, submissionId);
      return !bulkResponse.hasFailures();
    } catch (IOException | FormFactoryElasticSearchStorageException e) {
      logger.error("Issue with backend storage", e);
      return false;
    }
  }

  /**
   * Delete multiple form entries from the backend. If there is any problem with the connection to the backend
   * the error is logged and false is returned.
   *
   * @param formUUID      The given form id by which the submission should be searched
   * @param submissionIds The given submission ids by which the submissions shall be deleted
   * @return returns true if the deletion reported no failures
   */
  @GraphQLField
  public static boolean deleteFormResults(@GraphQLNonNull @GraphQLName("formId") String formUUID, @GraphQLNonNull @GraphQLName("submissionId") List<String> submissionIds) {
    FormESStorageService formESStorageService = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
    try {
      RestHighLevelClient esConnection = formESStorageService.getElasticsearchConnectionByForm(formUUID);
      BulkResponse response = formESStorageService.deleteResults(esConnection, formUUID, submissionIds);
      return !response.hasFailures();
    } catch (IOException | FormFactoryElasticSearchStorageException e) {
      logger.error("Issue with backend storage", e);
      return false;
    }
  }

}
