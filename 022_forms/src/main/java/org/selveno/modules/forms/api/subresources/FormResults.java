/*
 * Reads form submissions stored as fcnt:result nodes in the live workspace and turns them into
 * JSON for the results screens: result lists, counts over time, per-origin and per-field counts,
 * choice tallies, labels, views and form details. The endpoints that start a thread first check
 * formFactoryResults on the requested node with the current user's session, then query in a system
 * session on that thread and answer through a ChunkedOutput or a suspended AsyncResponse. A
 * result's fields point at label nodes by identifier, whose text getLabelValue resolves. Date
 * filters arrive as epoch milliseconds and become ISO dates inside JCR-SQL2.
 */
package org.selveno.modules.forms.api.subresources;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.server.ChunkedOutput;
import org.selveno.bin.Action;
import org.selveno.modules.forms.api.ApiBackendType;
import org.selveno.modules.forms.api.ResultsProviderService;
import org.selveno.modules.forms.api.model.ApiResponse;
import org.selveno.modules.forms.api.model.FormCenterException;
import org.selveno.modules.forms.api.model.FormatEnum;
import org.selveno.modules.forms.api.model.Result;
import org.selveno.modules.forms.api.model.ResultData;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.render.RenderService;
import org.selveno.services.render.View;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.utils.LanguageCodeConverters;
import org.selveno.utils.i18n.Messages;
import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FormResults {

    private static final Logger logger = LoggerFactory.getLogger(FormResults.class);

    public static final String MAPPING = "results";

    static final String NO_ACTION = "none";

    @Inject
    private RenderService renderService;

    /**
     * All registered results providers; getViewsByActions pairs each action with the providers
     * whose backend type equals the action's, and lists the views of each API name those providers
     * declare.
     */
    @Inject
    private List<ResultsProviderService> resultsProviderServices;

    /**
     * Source of the registered Action beans by name, used to tell whether an action definition
     * found under /modules has an API backend.
     */
    @Inject
    private SelvenoTemplateManagerService templateManagerService;

    /**
     * Used two ways: its session factory gives the current user's sessions for permission checks
     * and plain reads, and its system-session call runs the queries on the worker threads.
     */
    @Inject
    private JCRTemplate jcrTemplate;

    /**
     * Get the results of a form, paginated when a page and a number of items per page are given.
     *
     * @param resource the <code>results</code> node
     * @param language the language code
     * @param fromDate the filter start date
     * @param toDate the filter end date
     * @param currentPage the page to get results from in pagination mode
     * @param itemPerPage the number of results to return in pagination mode
     * @return a json representation of the forms results
     */
    @GET
    @Path("/{language}/{resource}/from/{fromDate}/to/{toDate}/results")
    @Produces(MediaType.APPLICATION_JSON)
    public ChunkedOutput<ApiResponse> getResults(@PathParam("resource") final String resource, @PathParam("language") final String language,
                                                 @PathParam("fromDate") final String fromDate, @PathParam("toDate") final String toDate,
                                                 @QueryParam("page") final long currentPage, @QueryParam("per_page") final long itemPerPage) {
        // Returned to Jersey at once while the worker thread is still reading; the client receives
        // whatever chunk the thread writes, and the response ends only when close runs, so every
        // path below closes it.
        final ChunkedOutput<ApiResponse> chunkedOutput = new ChunkedOutput<ApiResponse>(ApiResponse.class);
        try {
            // The permission check uses the caller's own live session, while the query below runs
            // in a system session with a null user, so this check is what limits which results a
            // caller can read. An identifier the caller cannot see throws RepositoryException,
            // answered in the catch at the end.
            if (getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale(language), null).getNodeByIdentifier(resource).hasPermission("formFactoryResults")) {
                // One new thread per request; the method does not wait for it.
                new Thread() {
                    public void run() {
                        try {
                            jcrTemplate.doExecuteWithSystemSessionAsUser(null, "live", LanguageCodeConverters.languageCodeToLocale(language), new JCRCallback<Object>() {
                                @Override
                                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                                    // Filled with one Result per submission, in the query's
                                    // newest-first order.
                                    List<Result> resultList = new ArrayList<Result>();
                                    JCRNodeWrapper jcrFormResults = session.getNodeByIdentifier(resource);
                                    // resource names the submissions node, so its parent is the
                                    // fcnt:formResults node that carries buildingLang; using it as
                                    // fallback lets labels without a translation in the requested
                                    // language still show their building-language text.
                                    String buildingLang = jcrFormResults.getParent().getProperty("buildingLang").getString();
                                    session.setFallbackLocale(LanguageCodeConverters.languageCodeToLocale(buildingLang));
                                    // ISDESCENDANTNODE takes every fcnt:result at any depth below
                                    // the submissions node, not only direct children.
                                    StringBuilder stringQuery = new StringBuilder("SELECT * FROM [")
                                            .append("fcnt:result").append("] AS child WHERE ISDESCENDANTNODE(child,'")
                                            .append(jcrFormResults.getPath())
                                            .append("')");
                                    // fromDate and toDate are epoch milliseconds; e.g. 0 becomes
                                    // the epoch instant printed as an ISO date-time with the
                                    // server's offset, which the CAST turns into a DATE comparable
                                    // with jcr:created. A non-numeric value throws
                                    // NumberFormatException and the request ends in the error
                                    // chunk.
                                    if (StringUtils.isNotEmpty(fromDate)) {
                                        stringQuery.append(" AND [jcr:created] >=  CAST('")
                                                .append(new DateTime(new Long(fromDate)).toString(ISODateTimeFormat.dateTime()))
                                                .append("' AS DATE)");
                                    }
                                    if (StringUtils.isNotEmpty(toDate)) {
                                        stringQuery.append(" AND [jcr:created] <= CAST('")
                                                .append(new DateTime(new Long(toDate)).toString(ISODateTimeFormat.dateTime()))
                                                .append("' AS DATE)");
                                    }
                                    // Newest first, so with paging page 0 holds the latest
                                    // submissions.
                                    stringQuery.append(" ORDER BY [jcr:created] DESC");
                                    QueryManager qm = session.getWorkspace().getQueryManager();
                                    Query query = qm.createQuery(stringQuery.toString(), Query.JCR_SQL2);
                                    // page and per_page are primitive longs, so they are 0 when
                                    // the query parameters are absent.
                                    long offset = currentPage * itemPerPage;

                                    // Paging is used only when offset plus per_page is positive.
                                    // E.g. page 2 with per_page 10 gives offset 20 and limit 10,
                                    // the 21st to 30th newest results; with neither parameter set,
                                    // 0 + 0 is not positive and the query is capped at the first
                                    // 1000 results.
                                    if (offset + itemPerPage > 0L) {
                                        query.setOffset(offset);
                                        query.setLimit(itemPerPage);
                                    } else {
                                        query.setLimit(1000);
                                    }

                                    QueryResult results = query.execute();
                                    NodeIterator ni = results.getNodes();
                                    // These three maps live for the whole request and are keyed by
                                    // label identifier, so a label node is read and its choices
                                    // parsed only the first time any result refers to it.
                                    Map<String, String> labels = new HashMap<String, String>();
                                    Map<String, Map<String, String>> keyValueFields = new HashMap<String, Map<String, String>>();
                                    Map<String, String> labelObjects = new HashMap<String, String>();
                                    while (ni.hasNext()) {
                                        JCRNodeWrapper jcrResult = (JCRNodeWrapper) ni.next();
                                        // jcr:createdBy, jcr:created and origin are read without a
                                        // presence check; a result lacking one throws and the
                                        // request ends in the error chunk instead of returning
                                        // partial data.
                                        String username = jcrResult.getProperty("jcr:createdBy").getString();
                                        Date submissionDate = jcrResult.getProperty("jcr:created").getDate().getTime();
                                        String origin = jcrResult.getProperty("origin").getString();
                                        String ip_address = null;
                                        // ip_address is optional; a result without it gets a null
                                        // remote address.
                                        if (jcrResult.hasProperty("ip_address"))
                                            ip_address = jcrResult.getProperty("ip_address").getString();
                                        List<ResultData> formData = new LinkedList<ResultData>();
                                        // Every child of the result is taken as a field and must
                                        // have a label property.
                                        JCRNodeIteratorWrapper data = jcrResult.getNodes();
                                        while (data.hasNext()) {
                                            JCRNodeWrapper field = (JCRNodeWrapper) data.next();
                                            // The label property holds the identifier of a label
                                            // node below the form's labels folder, as
                                            // SaveToJCRAction writes it.
                                            String labelId = field.getProperty("label").getString();

                                            if (!labels.containsKey(labelId)) {
                                                JCRNodeWrapper labelNode = session.getNodeByIdentifier(labelId);
                                                String label = getLabelValue(labelNode);
                                                labels.put(labelId, label);
                                                // Only labels with a choices property get a lookup;
                                                // other fields are returned with their stored text.
                                                if (labelNode.hasProperty("choices")) {
                                                    List<LinkedHashMap<String, String>> options = new ArrayList<LinkedHashMap<String, String>>();
                                                    String optionsString = labelNode.getProperty("choices").getString();
                                                    ObjectMapper mapper = new ObjectMapper();
                                                    try {
                                                        // choices is first read as a JSON array of option
                                                        // maps and turned into a key-to-value lookup,
                                                        // because results store the keys; e.g.
                                                        // [{"key":"k1","value":"Red"}] gives k1 to Red. A
                                                        // duplicate key keeps the last option's value.
                                                        options = mapper.readValue(optionsString, options.getClass());
                                                        //Changing the options from lists to a map. The results in the result node
                                                        //are stored in keys and not values. Therefore, for each key we would need
                                                        //to traverse the list to get the value, this change simplifies that.
                                                        Map<String, String> map = new HashMap<String, String>();
                                                        for (LinkedHashMap<String, String> option : options) {
                                                            map.put(option.get("key"), option.get("value"));
                                                        }
                                                        keyValueFields.put(labelId, map);
                                                    } catch (IOException e) {
                                                        // When choices is not an array it is parsed as a
                                                        // JSON object only to check that it is one; the raw
                                                        // text is what gets stored. If neither parse works,
                                                        // the label is treated as a plain field.
                                                        try {
                                                            mapper.readValue(optionsString, HashMap.class);
                                                            labelObjects.put(labelId, optionsString);
                                                        } catch (IOException e1) {
                                                            logger.error(e1.getMessage(), e1);
                                                        }
                                                    }
                                                }
                                            }
                                            // A field without a result property is left out of
                                            // this submission's data entirely.
                                            if (field.hasProperty("result")) {
                                                // Starts from the stored strings; the two branches
                                                // below replace them with display values for choice
                                                // fields, and plain fields keep them.
                                                ResultData result = new ResultData(labels.get(labelId), field.getName(), toStrings(field.getProperty("result").getValues()));
                                                if (keyValueFields.containsKey(labelId)) {
                                                    List<String> values = new ArrayList<String>();
                                                    for (JCRValueWrapper valueWrapper : field.getProperty("result").getValues()) {
                                                        // Each stored value is a choice key looked up in
                                                        // this label's map; e.g. stored k1 with k1 to Red
                                                        // gives Red.
                                                        Object value = keyValueFields.get(labelId).get(valueWrapper.getString());
                                                        // Map values typed as String can still hold a list
                                                        // after JSON parsing; then findValue takes the entry
                                                        // whose name is value.
                                                        if (value instanceof List) {
                                                            values.add(findValue((List) value));
                                                        } else if (value == null && StringUtils.isNotEmpty(valueWrapper.getString())) {
                                                            values.add(valueWrapper.getString());
                                                        } else {
                                                            values.add((String) value);
                                                        }
                                                    }
                                                    result.setValues(values);
                                                } else if (labelObjects.containsKey(labelId)) {
                                                    List<String> values = new ArrayList<String>();
                                                    for (JCRValueWrapper valueWrapper : field.getProperty("result").getValues()) {
                                                        values.add("{\"value\":" + valueWrapper.getString() + ",\"labels\":" + labelObjects.get(labelId) + "}");
                                                    }
                                                    result.setValues(values);
                                                }
                                                formData.add(result);
                                            }
                                        }
                                        Result result = new Result(jcrResult.getIdentifier(), username, submissionDate, origin, formData);
                                        // The remote address is set separately and stays null for
                                        // results stored without ip_address.
                                        result.setRemoteAddress(ip_address);
                                        resultList.add(result);
                                    }
                                    // All results go out in a single chunk once the loop ends; a
                                    // write failure is only logged, and the finally still closes
                                    // the output.
                                    try {
                                        chunkedOutput.write(new ApiResponse("success", 200, "", resultList));
                                    } catch (IOException e) {
                                        logger.error(e.getMessage(), e);
                                    }
                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            // This catch takes any exception from the callback, not just
                            // repository ones, and reports it as an error chunk with code 500
                            // inside the chunked response.
                            logger.error("getResults Exception - formId=" + resource + " - language=" + language +
                                    " - from date : " + fromDate +
                                    " - to Date : " + toDate, e);
                            try {
                                chunkedOutput.write(new ApiResponse("error", 500,
                                        "The process to get forms results in JCR encountered a Repository Exception. " +
                                                "Arguments : formId = " + resource +
                                                " and language = " + language +
                                                " - Message : " + e.getMessage(), null));
                            } catch (IOException e1) {
                                logger.error(e1.getMessage(), e1);
                            }
                        } finally {
                            try {
                                // Closing ends the streamed response; it runs after success and
                                // error alike.
                                chunkedOutput.close();
                            } catch (IOException e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    }
                }.start();
            } else {
                // Without permission no thread starts; one error chunk with code 400 is written
                // and the output is closed here.
                try {
                    chunkedOutput.write(new ApiResponse("error", 400, "You do not have permission to access this resource", null));
                    chunkedOutput.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                    logger.error("Encountered IO Exception:", e);
                }
            }
        } catch (RepositoryException e) {
            logger.error("getResults Exception - formId=" + resource + " - language=" + language +
                    " - from date : " + fromDate +
                    " - to Date : " + toDate + " " +
                    e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            try {
                // A failing permission lookup, such as an identifier that does not resolve, also
                // answers through the chunked output, with code 500, and closes it.
                chunkedOutput.write(new ApiResponse("error",
                        500,
                        "The process to get forms results in JCR encountered a Repository Exception. " +
                                "Arguments : formId = " + resource +
                                " and language = " + language +
                                " - Message : " + e.getMessage(),
                        null));
                chunkedOutput.close();
            } catch (IOException e1) {
                logger.error(e1.getMessage());
                logger.error("Encountered IO Exception:", e1);
            }
        }
        return chunkedOutput;
    }

    /**
     * Get the grouped submission time of a given form.
     *
     * @param asyncResponse the async response used to resume the thread when query is finished
     * @param resource the id of the ResultForm node
     * @param language the language to use
     * @param groupBy the list of grouping to quantify the submission time
     * @param fromDate the filter start date
     * @param toDate the filter end date
     */
    @GET
    @Path("/{language}/{resource}/results/submissiontime")
    @Produces(MediaType.APPLICATION_JSON)
    public void getSubmissionTime(@Suspended final AsyncResponse asyncResponse, @PathParam("resource") final String resource, @PathParam("language") final String language,
                                  @QueryParam("group_by") final List<String> groupBy,
                                  @QueryParam("fromDate") final String fromDate, @QueryParam("toDate") final String toDate) {
        try {
            // The permission check runs on the request thread; only when it passes is the worker
            // started, and the method returns at once, leaving the response suspended until
            // resume.
            if (getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale(language), null).getNodeByIdentifier(resource).hasPermission("formFactoryResults")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stays null when the thread is interrupted, and that null is what gets
                        // resumed.
                        Response result = null;
                        try {
                            result = queryTotalResults(resource, groupBy);
                        } catch (InterruptedException e) {
                            logger.error(e.getMessage(), e);
                        }
                        asyncResponse.resume(result);
                    }

                    private Response queryTotalResults(final String id, final List<String> groupByList) throws InterruptedException {
                        try {
                            return jcrTemplate.doExecuteWithSystemSessionAsUser(null, "live", LanguageCodeConverters.languageCodeToLocale(language), new JCRCallback<Response>() {
                                @Override
                                public Response doInJCR(JCRSessionWrapper session) throws RepositoryException {
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    JCRNodeWrapper resource = session.getNodeByIdentifier(id);
                                    JCRNodeWrapper resultForm = resource.getParent();
                                    // The given node is the submissions node; its parent, the
                                    // fcnt:formResults node, carries buildingLang, and its
                                    // identifier is what each result stores in parentReference.
                                    String buildingLang = resultForm.getProperty("buildingLang").getString();
                                    session.setFallbackLocale(LanguageCodeConverters.languageCodeToLocale(buildingLang));
                                    String dateCondition = "";
                                    if (StringUtils.isNotEmpty(fromDate)) {
                                        // The doubled quotes are for MessageFormat, which turns ''
                                        // in a pattern into one quote; e.g. CAST(''t'' AS DATE)
                                        // reaches the query as CAST('t' AS DATE). The condition is
                                        // appended to the pattern before formatting, so it keeps
                                        // this form.
                                        dateCondition = dateCondition + " AND [jcr:created] >=  CAST(''" +
                                                new DateTime(new Long(fromDate)).toString(ISODateTimeFormat.dateTime()) +
                                                "'' AS DATE)";
                                    }
                                    if (StringUtils.isNotEmpty(toDate)) {
                                        dateCondition = dateCondition + " AND [jcr:created] <= CAST(''" +
                                                new DateTime(new Long(toDate)).toString(ISODateTimeFormat.dateTime()) +
                                                "'' AS DATE)";
                                    }
                                    String statement = "SELECT [origin] as origin, [jcr:created] as created FROM [fcnt:result] AS formResult WHERE parentReference = ''{0}''";
                                    statement = statement + dateCondition;
                                    // {0} becomes the formResults identifier, which
                                    // SaveToJCRAction stores in parentReference, so only this
                                    // form's results are counted without any path condition.
                                    Query query = session.getWorkspace().getQueryManager().createQuery(MessageFormat.format(statement, resultForm.getIdentifier()), Query.JCR_SQL2);
                                    RowIterator execute = query.execute().getRows();
                                    List<Map<String, Object>> groupList = new ArrayList<>();
                                    List<String> groups = new ArrayList<>();
                                    // Only the first group_by value picks the bucket pattern; with
                                    // no group_by parameter the list is empty and get(0) throws,
                                    // which the RuntimeException handler below resumes with.
                                    DateTimeFormatter countformat = FormatEnum.FormatKey.getPatternFromKey(groupByList.get(0));
                                    while (execute.hasNext()) {
                                        Row currentRow = execute.nextRow();
                                        // Each row's creation date is printed with the chosen
                                        // pattern; rows printing the same text share one bucket.
                                        DateTime created = new DateTime(currentRow.getValue("created").getDate());
                                        String timekey = countformat.print(created);
                                        // groups and groupList run in parallel: a key's index in
                                        // groups is the index of its counter in groupList. E.g.
                                        // rows with keys K1, K1, K2 give [{timeKey K1, count 2},
                                        // {timeKey K2, count 1}], in the order keys first appear.
                                        if (groups.contains(timekey)) {
                                            Map<String, Object> totalGroupBy = groupList.get(groups.indexOf(timekey));
                                            totalGroupBy.put("count", ((Integer) totalGroupBy.get("count")) + 1);
                                        } else {
                                            groups.add(timekey);
                                            Map<String, Object> totalGroupBy = new HashMap<String, Object>();
                                            totalGroupBy.put("timeKey", timekey);
                                            totalGroupBy.put("count", 1);
                                            groupList.add(totalGroupBy);
                                        }
                                    }
                                    map.put("timeTotal", groupList);
                                    map.put("groupingPattern", FormatEnum.FormatKey.valueOf(groupByList.get(0)).toString());
                                    return Response.status(Response.Status.OK).entity(new ApiResponse("success", 200, "results per month", map)).build();
                                }
                            });
                        } catch (RepositoryException e) {
                            logger.error(e.getMessage(), e);
                            // A repository failure resumes with a FormCenterException, which
                            // JAX-RS processes as if the resource method had thrown it; e.g. an
                            // identifier that does not resolve reports noResults.
                            asyncResponse.resume(new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noResults", null, LanguageCodeConverters.languageCodeToLocale("en")));
                        } catch (RuntimeException e) {
                            logger.error(e.getMessage(), e);
                            asyncResponse.resume(e);
                        }
                        return null;
                    }
                }).start();

            } else throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noPermission", null, LanguageCodeConverters.languageCodeToLocale("en"));
        } catch (RepositoryException e) {
            logger.error("Encountered Repository Exception:", e);
            // A node the caller cannot find or read is reported as a missing permission with code
            // 400.
            throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noPermission", null, LanguageCodeConverters.languageCodeToLocale("en"));

        }
    }

    /**
     * Get the grouped submission time of a given form and grouped by origin.
     *
     * @param asyncResponse the async response used to resume the thread when query is finished
     * @param resource the id of the ResultForm node
     * @param language the language to use
     * @param groupBy the list of grouping to quantify the submission time
     * @param fromDate the filter start date
     * @param toDate the filter end date
     */
    @GET
    @Path("/{language}/{resource}/results/submissionpage")
    @Produces(MediaType.APPLICATION_JSON)
    public void getSubmissionsPage(@Suspended final AsyncResponse asyncResponse, @PathParam("resource") final String resource, @PathParam("language") final String language,
                                   @QueryParam("group_by") final List<String> groupBy,
                                   @QueryParam("fromDate") final String fromDate, @QueryParam("toDate") final String toDate) {
        try {
            if (getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale(language), null).getNodeByIdentifier(resource).hasPermission("formFactoryResults")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Response result = null;
                        try {
                            result = queryTotalResults(resource, groupBy);
                        } catch (RuntimeException e) {
                            asyncResponse.resume(e);
                            return;
                        } catch (InterruptedException e) {
                            logger.error(e.getMessage(), e);
                        }
                        asyncResponse.resume(result);
                    }

                    private Response queryTotalResults(final String id, final List<String> groupByList) throws InterruptedException {
                        try {
                            return jcrTemplate.doExecuteWithSystemSessionAsUser(null, "live", LanguageCodeConverters.languageCodeToLocale(language), new JCRCallback<Response>() {
                                @Override
                                public Response doInJCR(JCRSessionWrapper session) throws RepositoryException {
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    JCRNodeWrapper resource = session.getNodeByIdentifier(id);
                                    JCRNodeWrapper resultForm = resource.getParent();
                                    String buildingLang = resultForm.getProperty("buildingLang").getString();
                                    session.setFallbackLocale(LanguageCodeConverters.languageCodeToLocale(buildingLang));
                                    String dateCondition = "";
                                    if (StringUtils.isNotEmpty(fromDate)) {
                                        dateCondition = dateCondition + " AND [jcr:created] >=  CAST(''" +
                                                new DateTime(new Long(fromDate)).toString(ISODateTimeFormat.dateTime()) +
                                                "'' AS DATE)";
                                    }
                                    if (StringUtils.isNotEmpty(toDate)) {
                                        dateCondition = dateCondition + " AND [jcr:created] <= CAST(''" +
                                                new DateTime(new Long(toDate)).toString(ISODateTimeFormat.dateTime()) +
                                                "'' AS DATE)";
                                    }
                                    String statement = "SELECT [origin] as origin, [jcr:created] as created FROM [fcnt:result] AS formResult WHERE parentReference = ''{0}''";
                                    statement = statement + dateCondition;
                                    Query query = session.getWorkspace().getQueryManager().createQuery(MessageFormat.format(statement, resultForm.getIdentifier()), Query.JCR_SQL2);
                                    RowIterator execute = query.execute().getRows();
                                    Map<String, Map<String, Integer>> originGroupBy = new HashMap<String, Map<String, Integer>>();
                                    // This endpoint takes its pattern from the second group_by
                                    // value, so callers pass two, e.g. group_by=A&group_by=B
                                    // buckets by B; fewer than two throws.
                                    DateTimeFormatter countformat = FormatEnum.FormatKey.getPatternFromKey(groupByList.get(1));
                                    Map<String, String> timekeys = new LinkedHashMap<>();
                                    while (execute.hasNext()) {
                                        Row currentRow = execute.nextRow();
                                        DateTime created = new DateTime(currentRow.getValue("created").getDate());
                                        String timekey = countformat.print(created);
                                        // origin holds the referring page or, without a Referer,
                                        // the path SaveToJCRAction falls back to.
                                        String originkey = currentRow.getValue("origin").getString();
                                        // Counts are nested by origin and then by time key; e.g.
                                        // rows (p1, K1), (p1, K1), (p2, K1) give p1: {K1: 2} and
                                        // p2: {K1: 1}.
                                        if (!originGroupBy.containsKey(originkey)) {
                                            originGroupBy.put(originkey, new LinkedHashMap<String, Integer>());
                                        }
                                        // null means this origin has had no row in this time
                                        // bucket yet.
                                        Integer groupBy = originGroupBy.get(originkey).get(timekey);
                                        if (groupBy == null) {
                                            timekeys.put(originkey, timekey);
                                            originGroupBy.get(originkey).put(timekey, 1);
                                        } else {
                                            originGroupBy.get(originkey).put(timekey, groupBy + 1);
                                        }
                                    }
                                    List<Map<String, Object>> origins = new ArrayList<Map<String, Object>>();
                                    // Origins come out in HashMap order; within an origin, time
                                    // keys keep the order in which they first appeared.
                                    for (Map.Entry<String, Map<String, Integer>> countEntry : originGroupBy.entrySet()) {
                                        Map<String, Object> originCounts = new LinkedHashMap<String, Object>();
                                        List<Map<String, Object>> counts = new ArrayList<Map<String, Object>>();
                                        for (Map.Entry<String, Integer> timeEntry : countEntry.getValue().entrySet()) {
                                            Map<String, Object> count = new LinkedHashMap<String, Object>();
                                            count.put("timekey", timeEntry.getKey());
                                            count.put("count", timeEntry.getValue());
                                            counts.add(count);
                                        }
                                        originCounts.put("counts", counts);
                                        // page is the origin value itself, one entry per distinct
                                        // origin.
                                        originCounts.put("page", countEntry.getKey());
                                        origins.add(originCounts);
                                    }
                                    map.put("groupedCount", origins);
                                    map.put("groupingPattern", FormatEnum.FormatKey.valueOf(groupByList.get(1)).toString());
                                    return Response.status(Response.Status.OK).entity(new ApiResponse("success", 200, "results per month", map)).build();
                                }
                            });
                        } catch (RepositoryException e) {
                            logger.error(e.getMessage(), e);
                            // Thrown on the worker thread, where run catches it as a
                            // RuntimeException and resumes with it.
                            throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noResults", null, LanguageCodeConverters.languageCodeToLocale("en"));
                        }
                    }
                }).start();

            } else throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noPermission", null, LanguageCodeConverters.languageCodeToLocale("en"));
        } catch (RepositoryException e) {
            logger.error("Encountered Repository Exception:", e);
            throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noPermission", null, LanguageCodeConverters.languageCodeToLocale("en"));

        }
    }

    /**
     * Get the number of filled results per field label and the total number of submissions of the form
     *
     * @param asyncResponse the async response used to resume the thread when query is finished
     * @param resource the id of the ResultForm node
     * @param language the language to use
     * @param groupBy the list of grouping to quantify the submission time
     * @param fromDate the filter start date
     * @param toDate the filter end date
     */
    @GET
    @Path("/{language}/{resource}/results/submissionempty")
    @Produces(MediaType.APPLICATION_JSON)
    public void getEmptySubmissions(@Suspended final AsyncResponse asyncResponse, @PathParam("resource") final String resource, @PathParam("language") final String language,
                                    @QueryParam("group_by") final List<String> groupBy,
                                    @QueryParam("fromDate") final String fromDate, @QueryParam("toDate") final String toDate) {
        try {
            if (getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale(language), null).getNodeByIdentifier(resource).hasPermission("formFactoryResults")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Response result = null;
                        try {
                            result = queryTotalResults(resource, groupBy);
                        } catch (RuntimeException e) {
                            asyncResponse.resume(e);
                            return;
                        } catch (InterruptedException e) {
                            logger.error(e.getMessage(), e);
                        }
                        asyncResponse.resume(result);
                    }

                    private Response queryTotalResults(final String id, final List<String> groupByList) throws InterruptedException {
                        try {
                            return jcrTemplate.doExecuteWithSystemSessionAsUser(null, "live", LanguageCodeConverters.languageCodeToLocale(language), new JCRCallback<Response>() {
                                @Override
                                public Response doInJCR(JCRSessionWrapper session) throws RepositoryException {
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    JCRNodeWrapper resource = session.getNodeByIdentifier(id);
                                    JCRNodeWrapper resultForm = resource.getParent();
                                    String buildingLang = resultForm.getProperty("buildingLang").getString();
                                    session.setFallbackLocale(LanguageCodeConverters.languageCodeToLocale(buildingLang));
                                    String dateCondition = "";
                                    if (StringUtils.isNotEmpty(fromDate)) {
                                        dateCondition = dateCondition + " AND [jcr:created] >=  CAST(''" +
                                                new DateTime(new Long(fromDate)).toString(ISODateTimeFormat.dateTime()) +
                                                "'' AS DATE)";
                                    }
                                    if (StringUtils.isNotEmpty(toDate)) {
                                        dateCondition = dateCondition + " AND [jcr:created] <= CAST(''" +
                                                new DateTime(new Long(toDate)).toString(ISODateTimeFormat.dateTime()) +
                                                "'' AS DATE)";
                                    }
                                    // Every child of the labels node is treated as one field label
                                    // and costs one count query; e.g. 6 labels mean 6 queries plus
                                    // the total below.
                                    JCRNodeWrapper labelsNode = resultForm.getNode("labels");
                                    NodeIterator labels = labelsNode.getNodes();
                                    Map<String, String> choiceFields = new LinkedHashMap<String, String>();
                                    Map<String, String> labelsId = new LinkedHashMap<String, String>();
                                    // Counts fcnt:resultField nodes below the formResults path
                                    // whose label is this label node's identifier; the count comes
                                    // back in the single row's count column.
                                    String fieldCountStatement = "SELECT count AS [rep:count(skipChecks=1)] FROM [fcnt:resultField] AS field WHERE ISDESCENDANTNODE(field,''{0}'') AND field.label = ''{1}''";
                                    fieldCountStatement = fieldCountStatement + dateCondition;
                                    List<Map<String, Object>> counts = new ArrayList<Map<String, Object>>();
                                    while (labels.hasNext()) {
                                        Map<String, Object> count = new LinkedHashMap<String, Object>();
                                        JCRNodeWrapper labelNode = (JCRNodeWrapper) labels.next();
                                        String labelIdentifier = labelNode.getIdentifier();
                                        String labelValue = getLabelValue(labelNode);
                                        if (labelNode.hasProperty("choiceField") && StringUtils.isNotEmpty(labelNode.getProperty("choiceField").getString())) {
                                            choiceFields.put(labelIdentifier, labelValue);
                                        }
                                        labelsId.put(labelIdentifier, labelValue);
                                        // {0} is the formResults path and {1} the label
                                        // identifier, each landing inside a quoted literal after
                                        // formatting.
                                        Query fieldCountQuery = session.getWorkspace().getQueryManager().createQuery(MessageFormat.format(fieldCountStatement, resultForm.getPath(), labelIdentifier), Query.JCR_SQL2);
                                        Long fieldCount = fieldCountQuery.execute().getRows().nextRow().getValue("count").getLong();
                                        if (fieldCount == null) {
                                            fieldCount = new Long(0L);
                                        }
                                        // A label with no text is reported under its node name.
                                        if (StringUtils.isEmpty(labelValue)) {
                                            labelValue = labelNode.getName();
                                        }
                                        count.put("field", labelValue);
                                        count.put("count", fieldCount);
                                        counts.add(count);
                                    }
                                    // Set against the per-field counts, this total shows how many
                                    // submissions left each field out, because SaveToJCRAction
                                    // writes a resultField only for fields submitted with a value.
                                    // E.g. a total of 10 and a field count of 7 means 3
                                    // submissions left that field empty.
                                    String totalCountStatement = "SELECT count AS [rep:count(skipChecks=1)] FROM [fcnt:result] AS formResult WHERE parentReference = ''{0}''";
                                    totalCountStatement = totalCountStatement + dateCondition;
                                    Query totalCountQuery = session.getWorkspace().getQueryManager().createQuery(MessageFormat.format(totalCountStatement, resultForm.getIdentifier()), Query.JCR_SQL2);
                                    Row totalRow = totalCountQuery.execute().getRows().nextRow();
                                    Long totalCount = totalRow.getValue("count").getLong();
                                    // countByField keeps the order of the labels folder's
                                    // children.
                                    map.put("countByField", counts);
                                    map.put("totalCount", totalCount);
                                    return Response.status(Response.Status.OK).entity(new ApiResponse("success", 200, "results per month", map)).build();
                                }
                            });
                        } catch (RepositoryException e) {
                            logger.error(e.getMessage(), e);
                            throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noResults", null, LanguageCodeConverters.languageCodeToLocale("en"));
                        }
                    }
                }).start();

            } else throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noPermission", null, LanguageCodeConverters.languageCodeToLocale("en"));
        } catch (RepositoryException e) {
            logger.error("Encountered Repository Exception:", e);
            throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noPermission", null, LanguageCodeConverters.languageCodeToLocale("en"));
        }
    }

    /**
     * Get the available choice fields for a given Form Result
     *
     * @param resource the <code>results</code> node
     * @param language the language code
     *
     * @return an Object map containing labels id and labels value
     */
    @GET
    @Path("/{language}/{resource}/results/choicelabel")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getChoiceLabel(@PathParam("resource") final String resource, @PathParam("language") final String language) {
        Locale locale = LanguageCodeConverters.languageCodeToLocale(language);
        // Reads with the caller's own live session and makes no formFactoryResults check, so what
        // is returned depends on what that user can read.
        JCRSessionWrapper session = getCurrentUserLiveSession(locale, null);
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            JCRNodeWrapper JCRresource = session.getNodeByIdentifier(resource);
            JCRNodeWrapper resultForm = JCRresource.getParent();
            String buildingLang = resultForm.getProperty("buildingLang").getString();
            // The fallback to the building language lets labels without a translation in the
            // request language still return text.
            session.setFallbackLocale(LanguageCodeConverters.languageCodeToLocale(buildingLang));
            JCRNodeWrapper labelsNode = resultForm.getNode("labels");
            NodeIterator labels = labelsNode.getNodes();
            List<Map<String, String>> choiceLabels = new ArrayList<>();
            while (labels.hasNext()) {
                Map<String, String> choiceField = new LinkedHashMap<>();
                JCRNodeWrapper labelNode = (JCRNodeWrapper) labels.next();
                // A label counts as a choice field only when choiceField is present and non-empty;
                // the others are skipped.
                if (labelNode.hasProperty("choiceField") && StringUtils.isNotEmpty(labelNode.getProperty("choiceField").getString())) {
                    String labelIdentifier = labelNode.getIdentifier();
                    String labelValue = getLabelValue(labelNode);
                    choiceField.put("id", labelIdentifier);
                    choiceField.put("label", labelValue);
                    choiceLabels.add(choiceField);
                }
            }
            map.put("choiceFields", choiceLabels);
            return Response.status(Response.Status.OK).entity(new ApiResponse("success", 200, "results per month", map)).build();
        } catch (RepositoryException e) {
            // The error details, with the failing class, its message and the request arguments,
            // travel inside the FormCenterException in the request's locale.
            Map<String, Object> exceptionMap = new LinkedHashMap<>();
            exceptionMap.put("class", e.getClass().getName());
            exceptionMap.put("message", e.getMessage());
            Map<String, String> argumentsMap = new LinkedHashMap<>();
            argumentsMap.put("formId", resource);
            argumentsMap.put("language", language);
            exceptionMap.put("arguments", argumentsMap);
            logger.error("Encountered Repository Exception:", e);
            throw new FormCenterException(Response.Status.INTERNAL_SERVER_ERROR, "api.error.getChoiceFieldsLabels",
                    exceptionMap, locale);
        }
    }

    /**
     * Get the choice results for a given choice field
     *
     * @param asyncResponse the async response used to resume the thread when query is finished
     * @param resource the <code>results</code> node
     * @param language the language code
     * @param choiceId the JCR identifier of the choice field
     * @param fromDate the filter start date
     * @param toDate the filter end date
     */
    @GET
    @Path("/{language}/{resource}/results/choice/{choiceId}")
    @Produces(MediaType.APPLICATION_JSON)
    public void getChoiceData(@Suspended final AsyncResponse asyncResponse, @PathParam("resource") final String resource, @PathParam("language") final String language,
                              @PathParam("choiceId") final String choiceId,
                              @QueryParam("fromDate") final String fromDate, @QueryParam("toDate") final String toDate) {
        try {
            if (getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale(language), null).getNodeByIdentifier(resource).hasPermission("formFactoryResults")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Response result = null;
                        try {
                            result = queryTotalResults(resource, choiceId, language);
                        } catch (RuntimeException e) {
                            asyncResponse.resume(e);
                            return;
                        } catch (InterruptedException e) {
                            logger.error(e.getMessage(), e);
                        }
                        asyncResponse.resume(result);
                    }

                    private Response queryTotalResults(final String resourceId, final String choiceId, final String language) throws InterruptedException {
                        try {
                            return jcrTemplate.doExecuteWithSystemSessionAsUser(null, "live", LanguageCodeConverters.languageCodeToLocale(language), new JCRCallback<Response>() {
                                @Override
                                public Response doInJCR(JCRSessionWrapper session) throws RepositoryException {
                                    JCRNodeWrapper resource = session.getNodeByIdentifier(resourceId);
                                    JCRNodeWrapper resultForm = resource.getParent();
                                    String buildingLang = resultForm.getProperty("buildingLang").getString();
                                    session.setFallbackLocale(LanguageCodeConverters.languageCodeToLocale(buildingLang));
                                    // choiceId is a label node's identifier; the node must have a
                                    // choices property, else getProperty throws and the request
                                    // gets noResults.
                                    JCRNodeWrapper labelNode = session.getNodeByIdentifier(choiceId);
                                    List<LinkedHashMap<String, String>> options = new ArrayList<LinkedHashMap<String, String>>();
                                    String optionsString = labelNode.getProperty("choices").getString();
                                    // Stays empty unless choices is a JSON object, whose rows and
                                    // columns keys select the matrix branch.
                                    HashMap unknownFormat = new HashMap();
                                    ObjectMapper mapper = new ObjectMapper();
                                    try {
                                        // A JSON array of {key, value} options selects the
                                        // per-option count branch; any other JSON falls through to
                                        // the object parse.
                                        options = mapper.readValue(optionsString, options.getClass());
                                    } catch (IOException e) {
                                        try {
                                            unknownFormat = mapper.readValue(optionsString, HashMap.class);
                                        } catch (IOException e1) {
                                            logger.error(e1.getMessage(), e1);
                                        }
                                    }
                                    String dateCondition = "";
                                    if (StringUtils.isNotEmpty(fromDate)) {
                                        dateCondition = dateCondition + " AND [jcr:created] >=  CAST(''" +
                                                new DateTime(new Long(fromDate)).toString(ISODateTimeFormat.dateTime()) +
                                                "'' AS DATE)";
                                    }
                                    if (StringUtils.isNotEmpty(toDate)) {
                                        dateCondition = dateCondition + " AND [jcr:created] <= CAST(''" +
                                                new DateTime(new Long(toDate)).toString(ISODateTimeFormat.dateTime()) +
                                                "'' AS DATE)";
                                    }
                                    // Three outcomes: an option list gives one count per option,
                                    // an object with rows and columns gives a row-by-column tally,
                                    // and anything else answers success with null data.
                                    if (!options.isEmpty()) {
                                        String choiceStatement = "SELECT count AS [rep:count(skipChecks=1)] FROM [fcnt:resultField] as fieldResults WHERE " +
                                                "ISDESCENDANTNODE(fieldResults,''{0}'') AND [label] = ''{1}'' AND [result] = ''{2}''";
                                        choiceStatement = choiceStatement + dateCondition;
                                        QueryManager qm = session.getWorkspace().getQueryManager();
                                        List<Map<String, Object>> choiceNumbers = new ArrayList<Map<String, Object>>();
                                        for (LinkedHashMap<String, String> option : options) {
                                            Map<String, Object> countMap = new LinkedHashMap<>();
                                            String key = (String) option.get("key");
                                            String label = (String) option.get("value");
                                            // choiceId's quotes are doubled so it stays inside its
                                            // literal; MessageFormat leaves arguments as they are
                                            // and turns only the pattern's '' into single quotes.
                                            // The form's path scopes the query to this form.
                                            String queryStatement = MessageFormat.format(choiceStatement, resultForm.getPath(), choiceId.replace("'", "''"), key);
                                            Query choiceQuery2 = qm.createQuery(queryStatement, Query.JCR_SQL2);
                                            RowIterator choices = choiceQuery2.execute().getRows();
                                            Row currentRow = choices.nextRow();
                                            Long count = currentRow.getValue("result").getLong();
                                            countMap.put("key", key);
                                            countMap.put("value", count);
                                            // Each entry carries the stored key, the number read
                                            // from the row and the option's display value.
                                            countMap.put("label", label);
                                            choiceNumbers.add(countMap);
                                        }
                                        return Response.status(Response.Status.OK).entity(new ApiResponse("success", 200, "results per month", choiceNumbers)).build();
                                    } else if (unknownFormat.containsKey("rows") && unknownFormat.containsKey("columns")) {
                                        // Matrix fields are tallied in memory: every matching
                                        // result is fetched and parsed, since one stored value
                                        // holds a choice per row.
                                        String choiceStatement = "SELECT result FROM [fcnt:resultField] as fieldResults WHERE " +
                                                "ISDESCENDANTNODE(fieldResults,''{0}'') AND [label] = ''{1}''";
                                        choiceStatement = choiceStatement + dateCondition;
                                        QueryManager qm = session.getWorkspace().getQueryManager();
                                        String queryStatement = MessageFormat.format(choiceStatement, resultForm.getPath(), choiceId.replace("'", "''"));
                                        Query choiceQuery2 = qm.createQuery(queryStatement, Query.JCR_SQL2);
                                        Map<String, Map<String, Integer>> results = new LinkedHashMap<>();
                                        List<Map<String, String>> rowsDef = (List) unknownFormat.get("rows");
                                        Map<String, String> rowsDefLabel = new LinkedHashMap<>();
                                        List<Map<String, String>> columnsDef = (List) unknownFormat.get("columns");
                                        Map<String, String> columnsDefLabel = new LinkedHashMap<>();
                                        // Each row starts with every column at 0, keyed by display
                                        // values; rowsDefLabel and columnsDefLabel map stored keys
                                        // to those values. E.g. rows [{key r1, value Speed}] and
                                        // columns [{key c1, value Good}] give Speed: {Good: 0}.
                                        for (Map<String, String> row : rowsDef) {
                                            HashMap<String, Integer> columns = new LinkedHashMap<>();
                                            for (Map<String, String> column : columnsDef) {
                                                columns.put(column.get("value"), 0);
                                                columnsDefLabel.put(column.get("key"), column.get("value"));
                                            }
                                            // Rows and columns are keyed by display value, so two
                                            // rows with the same value share one tally.
                                            results.put(row.get("value"), columns);
                                            rowsDefLabel.put(row.get("key"), row.get("value"));
                                        }
                                        int totalSubmission = 0;
                                        RowIterator choices = choiceQuery2.execute().getRows();
                                        while (choices.hasNext()) {
                                            Row row = choices.nextRow();
                                            // Counted before the content is read, so empty or
                                            // unparsable results still add to totalSubmissions.
                                            totalSubmission++;
                                            try {
                                                String content = row.getValue("result").getString();
                                                if (StringUtils.isNotEmpty(content)) {
                                                    // A stored result maps row keys to one column key,
                                                    // or to a list of them for several picks; e.g.
                                                    // {"r1":"c1"} adds one to Speed/Good in the example
                                                    // above.
                                                    HashMap result = mapper.readValue(content, HashMap.class);
                                                    // rendererName is stored alongside the rows and is
                                                    // removed so it is not taken as a row.
                                                    result.remove("rendererName");
                                                    for (Object key : result.keySet()) {
                                                        String rowName = (String) key;
                                                        if (result.get(key) instanceof List) {
                                                            List columns = (List) result.get(key);
                                                            for (Object column : columns) {
                                                                // A row or column key absent from the definition
                                                                // makes a lookup give null and throws
                                                                // NullPointerException, which run hands to resume.
                                                                int submission = (int) results.get(rowsDefLabel.get(rowName)).get(columnsDefLabel.get(column));
                                                                results.get(rowsDefLabel.get(rowName)).put(columnsDefLabel.get(column), ++submission);
                                                            }
                                                        } else if (result.get(key) instanceof String) {
                                                            String column = (String) result.get(key);
                                                            int submission = (int) results.get(rowsDefLabel.get(rowName)).get(columnsDefLabel.get(column));
                                                            results.get(rowsDefLabel.get(rowName)).put(columnsDefLabel.get(column), ++submission);
                                                        }
                                                    }
                                                }
                                            } catch (IOException e) {
                                                // Unparsable content is logged and skipped; it has
                                                // already been counted in totalSubmissions.
                                                logger.error(e.getMessage(), e);
                                            }
                                        }
                                        // totalSubmissions counts every matching field, and
                                        // submissions holds the tally per row and column.
                                        Map<String, Object> finalResult = new LinkedHashMap<>();
                                        finalResult.put("totalSubmissions", totalSubmission);
                                        finalResult.put("submissions", results);
                                        return Response.status(Response.Status.OK).entity(new ApiResponse("success", 200, "results per month", finalResult)).build();
                                    } else return Response.status(Response.Status.OK).entity(new ApiResponse("success", 200, "results per month", null)).build();
                                }
                            });
                        } catch (RepositoryException e) {
                            logger.error("Failed to retrieve results: " + e.getMessage());
                            logger.error("Encountered Repository Exception:", e);
                            throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noResults", null, LanguageCodeConverters.languageCodeToLocale("en"));
                        }
                    }
                }).start();
            } else {
                throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noPermission", null, LanguageCodeConverters.languageCodeToLocale("en"));
            }
        } catch (RepositoryException e) {
            logger.error("Failed to retrieve results: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noPermission", null, LanguageCodeConverters.languageCodeToLocale("en"));
        }
    }

    /**
     * Get the labels of a form
     *
     * @param resource the <code>results</code> node
     * @param language the language code
     * @return an object map with labels node names as keys and labels values as values
     */
    @GET
    @Path("/{language}/{resource}/results/labels")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLabels(@PathParam("resource") final String resource, @PathParam("language") final String language) {

        Locale locale = LanguageCodeConverters.languageCodeToLocale(language);
        // Reads with the caller's own live session and makes no formFactoryResults check.
        JCRSessionWrapper session = getCurrentUserLiveSession(locale, null);
        Map<String, String> labelsMap = new LinkedHashMap<String, String>();
        try {
            JCRNodeWrapper submissions = session.getNodeByIdentifier(resource);
            JCRNodeWrapper jcrFormResults = submissions.getParent();
            Locale buildingLang = LanguageCodeConverters.languageCodeToLocale(jcrFormResults.getProperty("buildingLang").getString());
            // When hasI18N is false for the request locale, a new session is opened in the
            // building language with the request locale as fallback; otherwise the current session
            // just falls back to the building language.
            if (!jcrFormResults.hasI18N(session.getLocale())) {
                session = getCurrentUserLiveSession(buildingLang, locale);
            } else {
                session.setFallbackLocale(buildingLang);
            }
            labelsMap = getLabelsFromFolder(session, jcrFormResults);
            return Response.status(Response.Status.OK).entity(new ApiResponse("success", 200, "", labelsMap)).build();
        } catch (Exception e) {
            Map<String, Object> exceptionMap = new LinkedHashMap<String, Object>();
            exceptionMap.put("class", e.getClass().getName());
            exceptionMap.put("message", e.getMessage());
            Map<String, String> argumentsMap = new LinkedHashMap<String, String>();
            argumentsMap.put("formId", resource);
            argumentsMap.put("language", language);
            exceptionMap.put("arguments", argumentsMap);
            throw new FormCenterException(Response.Status.INTERNAL_SERVER_ERROR, "api.error.getFormsResultsLabels", exceptionMap, locale);
        }
    }

    /**
     * Get the result views available for each installed action with an API backend
     *
     * @param resource the <code>results</code> node
     * @param language the language code
     * @return a list of objects containing the action name and the views, prefixed with the backend type, it can use
     */
    @GET
    @Path("/{language}/{resource}/views")
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse getViewsByActions(@PathParam("resource") final String resource, @PathParam("language") final String language) {
        Locale locale = LanguageCodeConverters.languageCodeToLocale(language);
        JCRSessionWrapper session = getCurrentUserLiveSession(locale, null);
        try {
            JCRNodeWrapper resultsFolder = session.getNodeByIdentifier(resource);
            if (resultsFolder.hasPermission("formFactoryResults")) {
                Map<String, Map<String, String>> viewMap = new HashMap<String, Map<String, String>>();
                // An empty entry under NO_ACTION means a provider naming that API gets no views
                // instead of a null map, which prefixViews could not iterate.
                viewMap.put(NO_ACTION, new LinkedHashMap<String, String>());
                NodeTypeRegistry ntRegistry = NodeTypeRegistry.getInstance();
                ExtendedNodeType nodeType = ntRegistry.getNodeType("fcnt:submissions");
                JCRSiteNode siteNode = resultsFolder.getResolveSite();
                SortedSet<View> views = viewsOf(nodeType, siteNode);
                for (View view : views) {
                    String viewKey = view.getKey();
                    // Only views whose text mentions fcnt_ are kept, and default is left out; the
                    // key part before the first dot names the API, e.g. key api1.table goes under
                    // api1, and a key without a dot is its own API name.
                    if (view.toString().contains("fcnt_") && !view.getKey().equals("default")) {
                        // The display name comes from the resources.forms-core bundle under
                        // fcnt_submissions.viewName plus the view key, in the request locale.
                        String viewBundledName = Messages.get("resources.forms-core", "fcnt_submissions.viewName." + viewKey, locale);
                        String[] splittedKey = viewKey.split("\\.");
                        String apiName = splittedKey[0];
                        // Views of one API gather in one map keyed by view key.
                        if (viewMap.containsKey(apiName)) {
                            viewMap.get(apiName).put(view.getKey(), viewBundledName);
                        } else {
                            viewMap.put(apiName, new LinkedHashMap<String, String>());
                            viewMap.get(apiName).put(view.getKey(), viewBundledName);
                        }
                    }
                }
                session.setFallbackLocale(Locale.ENGLISH);
                // Action definitions live in the default workspace below /modules, so a separate
                // default session with English fallback runs this query.
                String actionsQuery = "SELECT * FROM [fcmix:action] AS actions WHERE ISDESCENDANTNODE(actions, '/modules')";
                QueryManager qm = getCurrentUserDefaultSession(locale, Locale.ENGLISH).getWorkspace().getQueryManager();
                Query actionsq = qm.createQuery(actionsQuery, Query.JCR_SQL2);
                QueryResult actionsResult = actionsq.execute();
                NodeIterator actions = actionsResult.getNodes();
                List<Map<String, Object>> actionList = new ArrayList<Map<String, Object>>();
                while (actions.hasNext()) {
                    Map<String, Object> actionViewMap = new HashMap<String, Object>();
                    JCRNodeWrapper actionNode = (JCRNodeWrapper) actions.next();
                    // The module name is the first path segment after /modules/, e.g.
                    // /modules/m1/a/b gives m1.
                    String moduleName = StringUtils.substringBefore(StringUtils.substringAfter(actionNode.getPath(), "/modules/"), "/");
                    // Every action definition found must have an actionname child with a
                    // jsonValue, else getNode throws and the whole request fails with
                    // getActionsProviders.
                    String actionName = actionNode.getNode("actionname").getProperty("jsonValue").getString();
                    actionViewMap.put("actionName", actionName);
                    Action action = templateManagerService.getActions().get(actionName);
                    // Listed only when the Action registered under that name implements
                    // ApiBackendType and its module is installed on the site; an unregistered name
                    // gives null, which fails instanceof and is skipped.
                    if (action instanceof ApiBackendType && siteNode.getInstalledModules().contains(moduleName)) {
                        // Stays an empty map when no provider has the action's backend type; when
                        // several match, the last one's views replace the earlier ones.
                        actionViewMap.put("views", new LinkedHashMap<>());
                        for (ResultsProviderService providerService : resultsProviderServices) {
                            String providerBackEndType = providerService.getBackendType();
                            if (providerBackEndType.equals(((ApiBackendType) action).getBackendType())) {
                                List<Map<String, String>> prefixedViews = new ArrayList<Map<String, String>>();
                                for (String apiName : providerService.getApiNames()) {
                                    // Each API name of the matching provider adds its views
                                    // labelled with the backend type, e.g. backend jcr with view
                                    // label Table gives jcr - Table.
                                    prefixedViews.addAll(prefixViews(providerBackEndType, viewMap.get(apiName)));
                                }
                                actionViewMap.put("views", prefixedViews);
                            }
                        }
                        actionList.add(actionViewMap);
                    }
                }
                return new ApiResponse("success", 200, "", actionList);
            } else return new ApiResponse("error", 400, "No permission", null);
        } catch (Exception e) {
            logger.error("getViewsByActions Exception - formId = " + resource + ", and language = " + language, e);
            throw new FormCenterException(Response.Status.INTERNAL_SERVER_ERROR, "api.error.getActionsProviders", null, locale);
        }
    }

    /**
     * Get the actions that provide a URL view
     *
     * @param resource the <code>results</code> node
     * @param language the language code
     * @return a list of objects containing actions names and the corresponding node JCR identifiers
     */
    @GET
    @Path("/{language}/{resource}/actions/providers")
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse getActionsProviders(@PathParam("resource") final String resource, @PathParam("language") final String language) {
        Locale locale = LanguageCodeConverters.languageCodeToLocale(language);
        // Makes no formFactoryResults check; the results node is read only to find its site.
        JCRSessionWrapper session = getCurrentUserLiveSession(locale, Locale.ENGLISH);
        try {
            JCRNodeWrapper resultsNode = session.getNodeByIdentifier(resource);
            List<Map<String, String>> actionsList = new ArrayList<Map<String, String>>();
            String queryString = "SELECT * FROM [fcmix:action] AS actions WHERE ISDESCENDANTNODE(actions, '/modules')";
            QueryManager qm = getCurrentUserDefaultSession(locale, Locale.ENGLISH).getWorkspace().getQueryManager();
            Query query = qm.createQuery(queryString, Query.JCR_SQL2);
            QueryResult queryResult = query.execute();
            NodeIterator actions = queryResult.getNodes();
            while (actions.hasNext()) {
                JCRNodeWrapper actionNode = (JCRNodeWrapper) actions.next();
                String actionName = actionNode.getNode("actionname").getProperty("jsonValue").getString();
                // Views are resolved for each action's own node type on the results node's site.
                SortedSet<View> actionsViews = viewsOf(actionNode.getPrimaryNodeType(), resultsNode.getResolveSite());
                boolean actionSaved = false;
                for (View view : actionsViews) {
                    String viewKey = view.getKey();
                    // An action is listed once, at its first view whose text mentions fcnt_ and
                    // whose key contains URL; actionSaved stops later matching views from adding
                    // it again.
                    if (view.toString().contains("fcnt_") && viewKey.contains("URL") && !viewKey.equals("default") && !actionSaved) {
                        Map<String, String> actionMap = new HashMap<String, String>();
                        actionMap.put("name", actionName);
                        actionMap.put("id", actionNode.getIdentifier());
                        actionsList.add(actionMap);
                        actionSaved = true;
                    }
                }
            }
            return new ApiResponse("success", 200, "", actionsList);
        } catch (Exception e) {
            logger.error("getViewsByActions Exception - formId = " + resource + ", and language = " + language, e.getMessage());
            throw new FormCenterException(Response.Status.INTERNAL_SERVER_ERROR, "api.error.getActionsProviders", null, locale);
        }
    }

    /**
     * Get the details of the forms that have submissions under the given node
     *
     * @param resource the <code>results</code> node
     * @param language the language code
     * @return the form details
     */
    @GET
    @Path("/{language}/{resource}/details")
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse getFormsDetails(@PathParam("resource") final String resource, @PathParam("language") final String language) {
        Locale locale = LanguageCodeConverters.languageCodeToLocale(language);
        JCRSessionWrapper session = getCurrentUserLiveSession(locale, null);
        List<Map<String, Object>> formsDetails = new ArrayList<>();
        try {
            JCRNodeWrapper fcResults = session.getNodeByIdentifier(resource);
            if (fcResults.hasPermission("formFactoryResults")) {
                // Every child of the given node is taken as a formResults node; those without a
                // submissions child are left out.
                NodeIterator resultForms = fcResults.getNodes();
                while (resultForms.hasNext()) {
                    JCRNodeWrapper formResultsNode = (JCRNodeWrapper) resultForms.next();
                    if (formResultsNode.hasNode("submissions")) {
                        String buildingLanguage = formResultsNode.getProperty("buildingLang").getString();
                        Locale buildingLangLocale = LanguageCodeConverters.languageCodeToLocale(buildingLanguage);
                        // The fallback is reset for each form, so each form's title and actions
                        // fall back to its own building language.
                        session.setFallbackLocale(buildingLangLocale);
                        Map<String, Object> formDetails = new LinkedHashMap<String, Object>();
                        List<Map<String, String>> entryPoints = new ArrayList<Map<String, String>>();
                        formDetails.put("formId", formResultsNode.getIdentifier());
                        // resultFormId is the submissions child's identifier, which the other
                        // endpoints take as resource; formId is the formResults node itself.
                        formDetails.put("resultFormId", formResultsNode.getNode("submissions").getIdentifier());
                        // realFormId is the parentForm property, the form identifier that
                        // SaveToJCRAction matches when it looks up the results node.
                        formDetails.put("realFormId", formResultsNode.getPropertyAsString("parentForm"));
                        formDetails.put("created", formResultsNode.getProperty("created").getDate());
                        formDetails.put("lastModified", formResultsNode.getProperty("lastModified").getDate());
                        formDetails.put("formName", formResultsNode.getProperty("jcr:title").getString());
                        formDetails.put("buildingLang", buildingLanguage);
                        List<String> actionNames = new ArrayList<String>();
                        NodeIterator actions = formResultsNode.getNode("actions").getNodes();
                        // If no actions are visible through this session, the folder is read again
                        // through a session in the building language.
                        if (actions.getSize() == 0) {
                            JCRSessionWrapper currentSession = getCurrentUserLiveSession(buildingLangLocale, null);
                            JCRNodeWrapper localizedForm = currentSession.getNodeByIdentifier(formResultsNode.getIdentifier());
                            actions = localizedForm.getNode("actions").getNodes();
                        }
                        while (actions.hasNext()) {
                            JCRNodeWrapper action = (JCRNodeWrapper) actions.next();
                            // Each action must have an actionname child; one with an apiEntryPoint
                            // child also adds an entry pairing its name with that entry point.
                            actionNames.add(action.getNode("actionname").getProperty("jsonValue").getString());
                            if (action.hasNode("apiEntryPoint")) {
                                Map<String, String> entrypoint = new LinkedHashMap<String, String>();
                                entrypoint.put("action", action.getNode("actionname").getProperty("jsonValue").getString());
                                entrypoint.put("entryPoint", action.getNode("apiEntryPoint").getProperty("jsonValue").getString());
                                entryPoints.add(entrypoint);
                            }
                        }
                        formDetails.put("actions", actionNames);
                        formDetails.put("entryPoints", entryPoints);
                        formsDetails.add(formDetails);
                    }
                }
                return new ApiResponse("success", 200, "", formsDetails);
            } else return new ApiResponse("error", 400, "No permission", null);
        } catch (RepositoryException e) {
            logger.error("In getFormDetails Repository Exception formId = " + resource
                    + ", and language = " + language, e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            throw new FormCenterException(Response.Status.INTERNAL_SERVER_ERROR, "api.error.getFormsDetails", null, locale);
        }
    }

    /**
     * Query submission of a given form, using the given labels to retrieve their results. 'Example' : Form has two
     * Label 'Phone' and 'Address'. The caller wants to display the value of these fields to make a list of users
     * phone numbers and addresses.
     *
     * @param resource the <code>results</code> node
     * @param language the language code
     * @param fromDate the filter start date
     * @param toDate the filter end date
     * @param labelsJCRId the list of labels JCR ID to retrieve data from
     * @return the query results
     */
    @GET
    @Path("/{language}/{resource}/from/{fromDate}/to/{toDate}/resultsbylabelsjcrid")
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse getResultsByLabelsJCRIdWithDate(@PathParam("resource") final String resource, @PathParam("language") final String language,
                                                       @PathParam("fromDate") final String fromDate, @PathParam("toDate") final String toDate,
                                                       @QueryParam("labelsJCRId") final List<String> labelsJCRId) {
        JCRSessionWrapper session = getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale(language), null);
        // Uses the caller's own live session and makes no formFactoryResults check; the shared
        // query applies both date bounds.
        return getResultsByLabelsJCRId(resource, session, fromDate, toDate, labelsJCRId);
    }


    /**
     * Query submission of a given form, using the given labels to retrieve their results. 'Example' : Form has two
     * Label 'Phone' and 'Address'. The caller wants to display the value of these fields to make a list of users
     * phone numbers and addresses.
     *
     * @param resource the <code>results</code> node
     * @param language the language code
     * @param toDate the filter end date
     * @param labelsJCRId the list of labels JCR ID to retrieve data from
     * @return the query results
     */
    @GET
    @Path("/{language}/{resource}/to/{toDate}/resultsbylabelsjcrid")
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse getResultsByLabelsJCRIdTo(@PathParam("resource") final String resource, @PathParam("language") final String language,
                                                 @PathParam("toDate") final String toDate,
                                                 @QueryParam("labelsJCRId") final List<String> labelsJCRId) {
        JCRSessionWrapper session = getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale(language), null);
        // A null fromDate leaves the lower date bound out of the query.
        return getResultsByLabelsJCRId(resource, session, null, toDate, labelsJCRId);
    }

    /**
     * Query submission of a given form, using the given labels to retrieve their results. 'Example' : Form has two
     * Label 'Phone' and 'Address'. The caller wants to display the value of these fields to make a list of users
     * phone numbers and addresses.
     *
     * @param resource the <code>results</code> node
     * @param language the language code
     * @param fromDate the filter start date
     * @param labelsJCRId the list of labels JCR ID to retrieve data from
     * @return the query results
     */
    @GET
    @Path("/{language}/{resource}/from/{fromDate}/resultsbylabelsjcrid")
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse getResultsByLabelsJCRIdFrom(@PathParam("resource") final String resource, @PathParam("language") final String language,
                                                   @PathParam("fromDate") final String fromDate,
                                                   @QueryParam("labelsJCRId") final List<String> labelsJCRId) {
        JCRSessionWrapper session = getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale(language), null);
        // A null toDate leaves the upper date bound out of the query.
        return getResultsByLabelsJCRId(resource, session, fromDate, null, labelsJCRId);
    }


    /**
     * Query submission of a given form, using the given labels to retrieve their results. 'Example' : Form has two
     * Label 'Phone' and 'Address'. The caller wants to display the value of these fields to make a list of users
     * phone numbers and addresses.
     *
     * @param resource the <code>results</code> node
     * @param language the language code
     * @param labelsJCRId the list of labels JCR ID to retrieve data from
     * @return the query results
     */
    @GET
    @Path("/{language}/{resource}/resultsbylabelsjcrid")
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse getResultsByLabelsJCRIdWithoutDate(@PathParam("resource") final String resource, @PathParam("language") final String language,
                                                          @QueryParam("labelsJCRId") final List<String> labelsJCRId) {
        JCRSessionWrapper session = getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale(language), null);
        // Without either date every field with the requested labels is returned.
        return getResultsByLabelsJCRId(resource, session, null, null, labelsJCRId);
    }

    /**
     * Remove the selected submissions
     *
     * @param language the language code
     * @param resource not used
     * @param removeSelectedSubmissions a request payload containing the uuid of the nodes to delete formatted as a json string
     * @return 200, 403 if a node is not a submission the user may manage, or 500 if the json cannot be parsed or the nodes cannot be removed
     */
    @POST
    @Path("/{language}/{resource}/removeselectedsubmissions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeSelectedSubmissions(@PathParam("language") String language, @PathParam("resource") String resource, String removeSelectedSubmissions) {
        JCRSessionWrapper session = getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale(language), null);
        try {
            // The body must be a JSON object like {"submissionIds": ["id1", "id2"]}; anything else
            // answers 500 with a parse error.
            JSONObject data = new JSONObject(removeSelectedSubmissions);
            JSONArray jsonArray = data.getJSONArray("submissionIds");
            for (int i = 0; i < jsonArray.length(); i++) {
                JCRNodeWrapper nodeToRemove = session.getNodeByUUID(jsonArray.getString(i));
                if (nodeToRemove != null) {
                    // Any listed node that is not an fcnt:result, or that the user may not manage,
                    // refuses the whole request: refresh(false) discards the removals already made
                    // in this loop, so nothing is saved.
                    if (!nodeToRemove.isNodeType("fcnt:result") || !nodeToRemove.hasPermission("formFactoryResults")) {
                        session.refresh(false);
                        return Response.status(Response.Status.FORBIDDEN).entity("{\"error\":\"You do not have permission to remove this node\"}").build();
                    }
                    nodeToRemove.remove();
                }
            }
            // A single save after the loop commits all removals together.
            session.save();
        } catch (JSONException e) {
            logger.error("Cannot parse json: " + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Could not parse json\"}").build();
        } catch (RepositoryException e) {
            // getNodeByUUID throws for an identifier that does not resolve, so an unknown id lands
            // here.
            logger.error("Could not find node to be removed: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Could not find node to be removed\"}").build();
        }
        return Response.status(Response.Status.OK).entity("{\"success\":\"Submission(s) removed successfully\"}").build();
    }

    /**
     * This route determines if the current user has the formFactoryResultsAdmin permission on the site or not
     *
     * @return true if the user has the admin permission and false if not
     */
    @GET
    @Path("/{language}/{site}/getpermissions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPermissions(@PathParam("site") String site, @PathParam("language") String language, String getPermissions) {
        JCRSessionWrapper session = getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale(language), null);
        JSONObject json = new JSONObject();
        try {
            // Checks formFactoryResultsAdmin on the site node, e.g. site mysite is /sites/mysite;
            // a site that does not exist throws and answers 500.
            json.put("permissions", session.getNode("/sites/"+site).hasPermission("formFactoryResultsAdmin"));
        } catch (JSONException e) {
            logger.error("Cannot get permissions: " + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Could not get permissions\"}").build();
        } catch (RepositoryException e) {
            logger.error("Cannot get permissions: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Could not get permissions\"}").build();
        }
        return Response.status(Response.Status.OK).entity(json.toString()).build();
    }


    @GET
    @Path("/total/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public void asyncGet(@Suspended final AsyncResponse asyncResponse, @PathParam("id") final String id) {
        try {
            // The permission session uses English; id names the formResults node that results
            // point to through parentReference.
            if (getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale("en"), null).getNodeByIdentifier(id).hasPermission("formFactoryResults")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Response result = null;
                        try {
                            result = queryTotalResults(id);
                        } catch (RuntimeException e) {
                            asyncResponse.resume(e);
                            return;
                        } catch (InterruptedException e) {
                            logger.error(e.getMessage(), e);
                        }
                        asyncResponse.resume(result);
                    }

                    private Response queryTotalResults(final String id) throws InterruptedException {
                        try {
                            // A null locale is passed for the system session here, unlike the
                            // language-bound endpoints.
                            return jcrTemplate.doExecuteWithSystemSessionAsUser(null, "live", null, new JCRCallback<Response>() {
                                @Override
                                public Response doInJCR(JCRSessionWrapper session) throws RepositoryException {
                                    String statement = "SELECT count AS [rep:count(skipChecks=1)] FROM [fcnt:result]"
                                            + " AS formResult WHERE parentReference = ''{0}''";
                                    // Doubling quotes in id keeps it inside its literal;
                                    // MessageFormat leaves arguments untouched and turns only the
                                    // pattern's '' into single quotes.
                                    Query query = session.getWorkspace().getQueryManager()
                                            .createQuery(MessageFormat.format(statement, id.replace("'", "''")), Query.JCR_SQL2);
                                    QueryResult execute = query.execute();
                                    // The count is read from the column named after the count
                                    // expression and sent back as a string in data.
                                    return Response.status(Response.Status.OK)
                                            .entity(new ApiResponse("success", 200, "", execute.getRows().nextRow().getValue("[rep:count(skipChecks=1)]").getString())).build();
                                }
                            });
                        } catch (RepositoryException e) {
                            logger.error(e.getMessage(), e);
                            throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noResults", null, LanguageCodeConverters.languageCodeToLocale("en"));
                        }
                    }
                }).start();

            } else throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noPermission", null, LanguageCodeConverters.languageCodeToLocale("en"));
        } catch (RepositoryException e) {
            logger.error("Encountered Repository Exception:", e);
            throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noPermission", null, LanguageCodeConverters.languageCodeToLocale("en"));

        }
    }

    @GET
    @Path("{language}/totallastdays/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public void totallastdays(@Suspended final AsyncResponse asyncResponse, @PathParam("id") final String id,
                              @PathParam("language") final String language, @QueryParam("nbDays") final Integer nbDays) {
        try {
            if (getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale(language), null).getNodeByIdentifier(id).hasPermission("formFactoryResults")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Response result = null;
                        try {
                            result = queryTotalResults(id, language);
                        } catch (RuntimeException e) {
                            asyncResponse.resume(e);
                            return;
                        } catch (InterruptedException e) {
                            logger.error(e.getMessage(), e);
                        }
                        asyncResponse.resume(result);
                    }

                    private Response queryTotalResults(final String id, final String language) throws InterruptedException {
                        try {
                            return jcrTemplate.doExecuteWithSystemSessionAsUser(null, "live", LanguageCodeConverters.languageCodeToLocale(language), new JCRCallback<Response>() {
                                @Override
                                public Response doInJCR(JCRSessionWrapper session) throws RepositoryException {
                                    // Checked on the worker thread after the permission check, so
                                    // a missing nbDays answers 400 through the async response.
                                    if (nbDays == null) {
                                        return Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse("error", 400, "nbDays is required", null)).build();
                                    }
                                    String statement = "SELECT count AS [rep:count(skipChecks=1)] FROM [fcnt:result] AS formResult " +
                                            "WHERE parentReference = ''{0}'' AND [jcr:created] >= CAST(''{1}'' AS DATE)";
                                    // Counts from the start of the day nbDays back, in the
                                    // server's default zone, so today so far is included; e.g.
                                    // nbDays 1 counts yesterday from midnight plus today.
                                    MutableDateTime dateTime = new DateTime(Calendar.getInstance()).minusDays(nbDays).toMutableDateTime();
                                    dateTime.setMillisOfDay(0);
                                    String toString = dateTime.toString(ISODateTimeFormat.dateTime());
                                    Query query = session.getWorkspace().getQueryManager().createQuery(MessageFormat.format(statement, id.replace("'", "''"), toString), Query.JCR_SQL2);
                                    QueryResult execute = query.execute();
                                    String string = execute.getRows().nextRow().getValue("[rep:count(skipChecks=1)]").getString();
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("total", string);
                                    Locale userLocale = LanguageCodeConverters.languageCodeToLocale(language);
                                    String args = Messages.getWithArgs("resources.form-factory-core", "fcnt_result.submissions.lastdays", userLocale, new Object[]{nbDays});
                                    // nbDays 1 replaces the plural label with the singular
                                    // message.
                                    if (nbDays == 1) {
                                        args = Messages.get("resources.form-factory-core", "fcnt_result.submissions.lastday", userLocale);
                                    }
                                    map.put("label", args);
                                    return Response.status(Response.Status.OK).entity(new ApiResponse("success", 200, "Total results over last " + nbDays + " days", map)).build();
                                }
                            });
                        } catch (RepositoryException e) {
                            logger.error(e.getMessage(), e);
                            throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noResults", null, LanguageCodeConverters.languageCodeToLocale("en"));
                        }
                    }
                }).start();

            } else throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noPermission", null, LanguageCodeConverters.languageCodeToLocale("en"));
        } catch (RepositoryException e) {
            logger.error("Encountered Repository Exception:", e);
            throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noPermission", null, LanguageCodeConverters.languageCodeToLocale("en"));

        }
    }

    @GET
    @Path("{language}/groupTotal/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public void groupTotal(@Suspended final AsyncResponse asyncResponse, @PathParam("id") final String id,
                           @PathParam("language") final String language, @QueryParam("groupBy") final String groupBy) {
        try {
            if (getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale(language), null).getNodeByIdentifier(id).hasPermission("formFactoryResults")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Response result = null;
                        try {
                            result = queryTotalResults(id, language);
                        } catch (RuntimeException e) {
                            asyncResponse.resume(e);
                            return;
                        } catch (InterruptedException e) {
                            logger.error(e.getMessage(), e);
                        }
                        asyncResponse.resume(result);
                    }

                    private Response queryTotalResults(final String id, final String language) throws InterruptedException {
                        try {
                            return jcrTemplate.doExecuteWithSystemSessionAsUser(null, "live", LanguageCodeConverters.languageCodeToLocale(language), new JCRCallback<Response>() {
                                @Override
                                public Response doInJCR(JCRSessionWrapper session) throws RepositoryException {
                                    // groupBy is checked on the worker thread; its absence answers
                                    // 400 through the async response.
                                    if (groupBy == null) {
                                        return Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse("error", 400, "groupBy is required", null)).build();
                                    }
                                    String statement = "SELECT [jcr:created] as created FROM [fcnt:result] AS formResult WHERE parentReference = ''{0}'' order by [jcr:created] ASC";
                                    Query query = session.getWorkspace().getQueryManager().createQuery(MessageFormat.format(statement, id.replace("'", "''")), Query.JCR_SQL2);
                                    RowIterator execute = query.execute().getRows();
                                    // A HashMap, so the buckets are returned in no particular
                                    // order even though rows come sorted by creation.
                                    Map<String, Integer> totalGroupBy = new HashMap<String, Integer>();
                                    // groupBy picks the bucket key: week gives week-based year and
                                    // week number, month gives year and month, day gives year and
                                    // day of the year, and any other value the year alone. E.g.
                                    // day 5 of a year prints as the year followed by 05.
                                    DateTimeFormatter format = DateTimeFormat.forPattern(groupBy.equals("week") ? "xxxxww" : (groupBy.equals("month") ? "yyyyMM" : (groupBy.equals("day") ? "yyyyDD" : "yyyy")));
                                    while (execute.hasNext()) {
                                        DateTime created = new DateTime(execute.nextRow().getValue("created").getDate());
                                        String key = format.print(created);
                                        Integer groupByInteger = totalGroupBy.get(key);
                                        if (!totalGroupBy.containsKey(key))
                                            totalGroupBy.put(key, 1);
                                        else
                                            totalGroupBy.put(key, groupByInteger + 1);
                                    }
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("total", totalGroupBy);
                                    Locale userLocale = LanguageCodeConverters.languageCodeToLocale(language);
                                    // The group word is localized from label. plus groupBy, e.g.
                                    // label.week, and then placed into the average message.
                                    String localizedGroup = Messages.getInternal("label." + groupBy, userLocale);
                                    String args = Messages.getWithArgs("resources.form-factory-core", "fcnt_result.submissions.average", userLocale, new Object[]{localizedGroup});
                                    map.put("label", args);
                                    return Response.status(Response.Status.OK)
                                            .entity(new ApiResponse("success", 200, "Total results per " + groupBy + "s", map)).build();
                                }
                            });
                        } catch (RepositoryException e) {
                            logger.error(e.getMessage(), e);
                            throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noResults", null, LanguageCodeConverters.languageCodeToLocale("en"));
                        }
                    }
                }).start();

            } else throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noPermission", null, LanguageCodeConverters.languageCodeToLocale("en"));
        } catch (RepositoryException e) {
            logger.error("Encountered Repository Exception:", e);
            throw new FormCenterException(Response.Status.BAD_REQUEST, "api.error.noPermission", null, LanguageCodeConverters.languageCodeToLocale("en"));
        }
    }

    @GET
    @Path("{language}/formName/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public void formName(@Suspended final AsyncResponse asyncResponse, @PathParam("id") final String id,
                         @PathParam("language") final String language) {

        JCRSessionWrapper sessionWrapper = getCurrentUserLiveSession(LanguageCodeConverters.languageCodeToLocale(language), null);
        JSONObject jsonObject = new JSONObject();
        try {
            try {
                JCRNodeWrapper submissions = sessionWrapper.getNodeByUUID(id);
                // Answers with the displayable name of the parent of the node that id names.
                jsonObject.put("success", submissions.getParent().getDisplayableName());
            } catch (RepositoryException e) {
                jsonObject.put("error","failed to retrieve form");
                asyncResponse.resume(Response.status(Response.Status.BAD_REQUEST).entity(jsonObject.toString()).build());
            }
        } catch (JSONException e) {
            asyncResponse.resume(Response.status(Response.Status.BAD_REQUEST).entity("\"error\": \"e.getMessage()\"}").build());
        }
        asyncResponse.resume(Response.status(Response.Status.OK).entity(jsonObject.toString()).build());
    }

    /**
     * Opens the current user's live session with the given locale and fallback; a failure becomes
     * a 500 FormCenterException in that locale.
     */
    protected JCRSessionWrapper getCurrentUserLiveSession(Locale language, Locale fallback) {
        if (language.equals(null)) {
            language = LanguageCodeConverters.languageCodeToLocale("en");
        }
        try {
            JCRSessionFactory sessionFactory = jcrTemplate.getSessionFactory();
            return sessionFactory.getCurrentUserSession("live", language, fallback);
        } catch (RepositoryException e) {
            logger.error("Could not get session: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            throw new FormCenterException(Response.Status.INTERNAL_SERVER_ERROR, "api.error.getSession", null, language);
        }
    }

    /**
     * Same as the live variant but in the default workspace, where getViewsByActions and
     * getActionsProviders query action definitions.
     */
    protected JCRSessionWrapper getCurrentUserDefaultSession(Locale language, Locale fallback) {
        if (language.equals(null)) {
            language = LanguageCodeConverters.languageCodeToLocale("en");
        }
        try {
            JCRSessionFactory sessionFactory = jcrTemplate.getSessionFactory();
            return sessionFactory.getCurrentUserSession("default", language, fallback);
        } catch (RepositoryException e) {
            logger.error("Could not get session " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            throw new FormCenterException(Response.Status.INTERNAL_SERVER_ERROR, "api.error.getSession", null, language);
        }
    }

    /**
     * Shared by the four resultsbylabelsjcrid routes; answers, per requested label identifier, a
     * map from each result's identifier to the values of its field with that label.
     */
    private static ApiResponse getResultsByLabelsJCRId(String resource, Session session, String fromDate, String toDate, List<String> labelsJCRId) {
        Map<String, Map<String, List<String>>> resultsMap = new HashMap<String, Map<String, List<String>>>();
        try {
            // A missing labelsJCRId parameter arrives as an empty list, which gives success with
            // an empty map.
            for (String labelJCRId : labelsJCRId) {
                // quotes are doubled so the label id stays inside the string literal of the query
                StringBuilder jcrResultsFieldsQuery = new StringBuilder("SELECT * FROM [")
                        .append("fcnt:resultField")
                        .append("] AS resultField WHERE resultField.[label] = '")
                        .append(labelJCRId.replace("'", "''"))
                        .append("'");
                if (StringUtils.isNotEmpty(fromDate)) {
                    jcrResultsFieldsQuery.append(" AND [jcr:created] >=  CAST('")
                            .append(new DateTime(new Long(fromDate)).toString(ISODateTimeFormat.dateTime()))
                            .append("' AS DATE)");
                }
                if (StringUtils.isNotEmpty(toDate)) {
                    jcrResultsFieldsQuery.append(" AND [jcr:created] <= CAST('")
                            .append(new DateTime(new Long(toDate)).toString(ISODateTimeFormat.dateTime()))
                            .append("' AS DATE)");
                }
                // The query has no path condition, so fields are matched by label identifier
                // alone, wherever they are stored.
                QueryManager qm = session.getWorkspace().getQueryManager();
                Query query = qm.createQuery(jcrResultsFieldsQuery.toString(), Query.JCR_SQL2);
                QueryResult results = query.execute();
                NodeIterator ni = results.getNodes();
                Map<String, List<String>> resultMap = new HashMap<String, List<String>>();
                while (ni.hasNext()) {
                    JCRNodeWrapper field = (JCRNodeWrapper) ni.next();
                    JCRValueWrapper[] fieldValues = field.getProperty("result").getValues();
                    List<String> fieldValuesList = new ArrayList<String>();
                    for (JCRValueWrapper fieldValue : fieldValues) {
                        try {
                            // A value that cannot be read as a string falls back to its toString.
                            fieldValuesList.add(fieldValue.getString());
                        } catch (RepositoryException e) {
                            fieldValuesList.add(fieldValue.toString());
                        }
                    }
                    // Keyed by the parent result's identifier, so each submission appears at most
                    // once per label.
                    resultMap.put(field.getParent().getIdentifier(), fieldValuesList);
                }
                resultsMap.put(labelJCRId, resultMap);
            }
        } catch (RepositoryException e) {
            logger.error("Failed to retrieve results using label: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            // Any repository failure drops the partial map and answers an error with code 500
            // instead.
            return new ApiResponse("error", 500, "The process to get results by Labels JCR ID encountered a Repository Exception.", null);
        }
        return new ApiResponse("success", 200, null, resultsMap);
    }

    public static Map<String, String> getLabelsFromFolder(JCRSessionWrapper session, JCRNodeWrapper resultsFolder) throws RepositoryException {
        Map<String, String> labelsMap = new LinkedHashMap<String, String>();
        // Label options anywhere below the folder's labels child, sorted by their label property.
        String labelsQuery = "SELECT * FROM [fcnt:definitionOptions" +
                "] AS labelNode WHERE ISDESCENDANTNODE(labelNode,'" +
                resultsFolder.getPath() + "/labels" +
                "') ORDER BY [label]";
        QueryManager qm = session.getWorkspace().getQueryManager();
        Query query = qm.createQuery(labelsQuery, Query.JCR_SQL2);
        QueryResult results = query.execute();
        NodeIterator labels = results.getNodes();
        while (labels.hasNext()) {
            JCRNodeWrapper labelNode = (JCRNodeWrapper) labels.next();
            // Keyed by node name, so two labels with the same name keep the later one's text.
            labelsMap.put(labelNode.getName(), getLabelValue(labelNode));
        }
        return labelsMap;
    }

    /**
     * E.g. prefix jcr and {v1: Table} give [{viewName: v1, viewLabel: jcr - Table}]; a null map
     * throws.
     */
    public List<Map<String, String>> prefixViews(String prefix, Map<String, String> views) {
        List<Map<String, String>> prefixedViews = new ArrayList<Map<String, String>>();
        for (Map.Entry<String, String> viewEntry : views.entrySet()) {
            Map<String, String> prefixedView = new LinkedHashMap<String, String>();
            prefixedView.put("viewName", viewEntry.getKey());
            prefixedView.put("viewLabel", prefix + " - " + viewEntry.getValue());
            prefixedViews.add(prefixedView);
        }
        return prefixedViews;
    }

    /**
     * Text is taken from jsonValue first, then label, then the node's displayable name; a node
     * holding both properties uses jsonValue.
     */
    public static String getLabelValue(JCRNodeWrapper labelNode) throws RepositoryException {
        if (labelNode.hasProperty("jsonValue")) {
            return labelNode.getProperty("jsonValue").getString();
        } else if (labelNode.hasProperty("label")) {
            return labelNode.getProperty("label").getString();
        } else return labelNode.getDisplayableName();
    }

    /**
     * Returns the value of the first map whose name is value; a map without a name throws
     * NullPointerException, and no match gives a fixed placeholder.
     */
    private String findValue(List<Map<String, Object>> list) {
        for (Map map : list) {
            if (map.get("name").equals("value")) {
                return (String) map.get("value");
            }
        }
        return "Value could not be extracted";
    }


    /** The html views of the node type that the render service's script resolvers find. */
    private SortedSet<View> viewsOf(javax.jcr.nodetype.NodeType nodeType, JCRSiteNode site) {
        // A TreeSet merges the views of all resolvers and drops those equal under View's ordering.
        SortedSet<View> views = new java.util.TreeSet<>();
        for (org.selveno.services.render.scripting.ScriptResolver resolver : renderService.getScriptResolvers()) {
            views.addAll(resolver.getViewsSet((ExtendedNodeType) nodeType, site, "html"));
        }
        return views;
    }

    /**
     * Keeps the stored order of a multi-valued property.
     */
    private static List<String> toStrings(javax.jcr.Value[] values) throws RepositoryException {
        List<String> strings = new ArrayList<>();
        for (javax.jcr.Value value : values) {
            strings.add(value.getString());
        }
        return strings;
    }
}
