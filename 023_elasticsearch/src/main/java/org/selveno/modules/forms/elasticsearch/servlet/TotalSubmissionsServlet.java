/*
 * Returns the number of stored submissions for a form results node as a JSON body. The results
 * node UUID is the last path segment, and it is resolved in the current user's "live" session. Its
 * parentForm property then gives the form whose Elasticsearch connection and submission index are
 * queried. Every path that does not reach the count ends in 400.
 */
package org.selveno.modules.forms.elasticsearch.servlet;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.selveno.modules.forms.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.forms.elasticsearch.storage.FormESStorageService;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TotalSubmissionsServlet Servlet
 */
@Component(
        service = {HttpServlet.class, Servlet.class},
        property = {"alias=/formfactoryes/total", "osgi.http.whiteboard.servlet.asyncSupported=true"},
        immediate = true
)
public class TotalSubmissionsServlet extends HttpServlet implements Servlet {
    private static Logger logger = LoggerFactory.getLogger(TotalSubmissionsServlet.class);

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        logger.debug("Form total submissions servlet");

        String pathInfo = req.getPathInfo();
        // Only the text after the last "/" is used, so "/a/b/123" and "/123" both give "123".
        String formResultsUUID = StringUtils.substringAfterLast(pathInfo, "/");
        FormESStorageService fss = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");

        try {
            JCRNodeWrapper nodeByUUID = JCRSessionFactory.getInstance().getCurrentUserSession("live").getNodeByUUID(formResultsUUID);
            if (nodeByUUID.isNodeType("fcnt:formResults")) {
                String formUUID = nodeByUUID.getProperty("parentForm").getString();
                RestHighLevelClient client = fss.getElasticsearchConnectionByForm(formUUID);
                if (client != null) {
                    SearchRequest searchRequest = new SearchRequest(fss.getSubmissionIndexName(formUUID));
                    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
                    // The builder is attached first but is the same object, so the size and query
                    // set on the next line still apply to the request.
                    searchRequest.source(searchSourceBuilder);
                    // Size 0 returns no documents, only the hit total.
                    searchSourceBuilder.size(0).query(QueryBuilders.matchAllQuery());
                    SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);
                    resp.setContentType("application/json");
                    resp.setHeader("Cache-Control", "no-cache");
                    // The count is written as a quoted string, for example "data":"42".
                    resp.getWriter().println("{\"status\":\"success\",\"code\":200,\"message\":\"\",\"data\":\"" + response.getHits().getTotalHits().value + "\"}");
                    resp.setStatus(HttpServletResponse.SC_OK);
                    // Returning here keeps the success reply from falling through to the 400
                    // below.
                    return;
                }
            }
        } catch (RepositoryException | FormFactoryElasticSearchStorageException e) {
            logger.error("Not able to get total submission number", e);
        }
        // Reached when the node is not fcnt:formResults, no connection exists, or a repository or
        // storage exception was caught.
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request was mal formed or wrong arguments were passed, please refer to documentation.");
    }
}
