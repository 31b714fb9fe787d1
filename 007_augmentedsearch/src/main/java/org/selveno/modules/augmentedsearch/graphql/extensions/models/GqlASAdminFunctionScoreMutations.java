/*
 * Creates and deletes function score entries for the search settings. Each entry is a node under
 * /settings/augmented-search-settings/functionScores, named by its id, with the uploaded JSON
 * stored as its "json" child. Each entry is also registered in FunctionScoreConfig, and removal
 * undoes both. All repository work runs inside the callback passed to doExecuteWithSystemSession,
 * and session.save() is the last step of each callback. Callers reach this class through the
 * functionScore field of GqlASAdminMutationResult, which performs the admin permission check; no
 * check is made here.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.schema.DataFetchingEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.RepositoryException;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScore;
import org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScoreConfig;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.upload.UploadHelper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;

@GraphQLName("ASAdminFunctionScoreMutations")
@GraphQLDescription("Function score mutations")
public class GqlASAdminFunctionScoreMutations {

    /**
     * Steps run in order: ensure the container exists, reject a duplicate id, create the node,
     * validate and store the upload, read it back and parse it, register it in the config, then
     * save. Returns true on success and throws otherwise.
     */
    @GraphQLField
    @GraphQLName("uploadFunction")
    @GraphQLDescription("Upload function score specification")
    public boolean uploadFunction(
            @GraphQLName("id") @GraphQLNonNull @GraphQLDescription("Function score id, will be used as reference at query time.") String id,
            @GraphQLName("description") @GraphQLDescription("Describes what this function score does.") String description,
            @GraphQLName("file") @GraphQLNonNull @GraphQLDescription("Function score file") String file,
            DataFetchingEnvironment environment
    ) {
        try {
            return (boolean) JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                JCRNodeWrapper ass = session.getNode("/settings/augmented-search-settings");
                JCRNodeWrapper functionScores;
                // The container node is created on the first upload.
                if (!ass.hasNode("functionScores")) {
                    functionScores = ass.addNode("functionScores");
                } else {
                    functionScores = ass.getNode("functionScores");
                }
                // The duplicate check runs before anything is added, so an existing entry is never
                // overwritten.
                if (functionScores.hasNode(id)) {
                    throw new DataFetchingException(String.format("Functions score with id '%s' already exists.", id));
                }

                // Add node for function score
                JCRNodeWrapper fs = functionScores.addNode(id, "jnt:augmentedSearchFunctionScore");
                // The id is stored both as the node name and as a property.
                fs.setProperty("id", id);
                if (description != null) {
                    fs.setProperty("description", description);
                }

                // Any exception inside this block is rewrapped in a new DataFetchingException,
                // including the ones thrown here on purpose. When that happens, session.save()
                // below is not reached.
                try {
                    if (UploadHelper.isValidFileUpload(file, environment)) {
                        Part part = UploadHelper.getFileUpload(file, environment);
                        // Check content type
                        if (!"application/json".equals(part.getContentType())) {
                            throw new DataFetchingException(String.format("You must supply a json file with function score object inside, supplied file has %s content type,", part.getContentType()));
                        }
                        InputStream is = part.getInputStream();

                        // Upload file
                        fs.uploadFile("json", is, part.getContentType());

                        // Parse it so as to check that it can be parsed into a FunctionScoreBuilder
                        String jsonString;
                        // The JSON is read back from the stored "json" node rather than from the
                        // part stream, and decoded as UTF-8.
                        try (InputStream jsonStream = fs.getNode("json").getFileContent().downloadFile()) {
                            jsonString = IOUtils.toString(jsonStream, StandardCharsets.UTF_8);
                        }
                        // A null builder means the JSON could not be parsed. The entry is added to
                        // FunctionScoreConfig only after parsing succeeds.
                        if(FunctionScoreConfig.convertStringToFunctionScoreBuilder(jsonString) == null) {
                            throw new DataFetchingException("Could not parse function score file, make sure json is well formed and consistent with Elasticsearch's specification for functionScore.");
                        } else {
                            FunctionScoreConfig.addFunctionScore(new FunctionScore(id, description, jsonString));
                        }
                    } else {
                        throw new DataFetchingException("Invalid file upload, send multipart request with json file specified in request by name 'file'");
                    }
                } catch (Exception e) {
                    throw new DataFetchingException(e);
                }
                session.save();
                return true;
            });
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    /**
     * Requires the container to exist and the id to name a direct child of it. The node is removed
     * first, then the config entry, then the session is saved.
     */
    @GraphQLField
    @GraphQLName("removeFunction")
    @GraphQLDescription("Remove function score specification")
    public boolean removeFunction(
            @GraphQLName("id") @GraphQLNonNull @GraphQLDescription("Function score id to be removed") String id
    ) {
        try {
            return (boolean) JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                JCRNodeWrapper ass = session.getNode("/settings/augmented-search-settings");
                if (!ass.hasNode("functionScores")) {
                    throw new DataFetchingException("Function scores have not been set up yet.");
                }
                JCRNodeWrapper functionScores = ass.getNode("functionScores");

                // The parent-path test rejects ids that act as relative paths. For example, "a/b"
                // would pass hasNode but resolves to a grandchild whose parent is "a", not
                // functionScores.
                if (!functionScores.hasNode(id) || !functionScores.getNode(id).getParent().getPath().equals(functionScores.getPath())) {
                    throw new DataFetchingException(String.format("Functions score with id '%s' does not exist.", id));
                }

                // Remove jcr node
                JCRNodeWrapper fs = functionScores.getNode(id);
                fs.remove();

                // Remove from config
                FunctionScoreConfig.removeFunctionScore(id);
                session.save();

                return true;
            });
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }
}
