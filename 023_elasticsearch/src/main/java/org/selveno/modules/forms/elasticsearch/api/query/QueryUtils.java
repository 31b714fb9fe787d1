package org.selveno.modules.forms.elasticsearch.api.query;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for Query classes.
 */
public class QueryUtils {

  private static final Logger logger = LoggerFactory.getLogger(QueryUtils.class);

  /**
   * Performs a check to validate if an index exists in backend.
   *
   * @param esConnection The esConnection to perform the ES read operations
   * @param indexName    The name of index.
   * @return Boolean value if index found in ES.
   */
  public static Boolean doesIndexExist(RestHighLevelClient esConnection, String indexName) {
    GetIndexRequest getIndexRequest = new GetIndexRequest(indexName);
    try {
      return esConnection.indices().exists(getIndexRequest, RequestOptions.DEFAULT);
    } catch (Exception e) {
      logger.warn("Could not check whether index '{}' exists", indexName, e);
      return false;
    }
  }

}
