/*
 * Stand-in of the platform's GraphQL provider module: POST /modules/graphql with {"query": …, "variables": …}.
 * The schema is built with graphql-java-annotations from the base roots plus the extensions of every
 * DXGraphQLExtensionsProvider service registered in the OSGi framework at the time of the request; getX and isX
 * methods give fields named x. An object a field
 * answers gets its @GraphQLOsgiService setters called with the OSGi services; the HTTP request is in the context
 * (GraphQLContext), and with the response in the context object of the older platform generation
 * (graphql-java-servlet's GraphQLContext, DataFetchingEnvironment.getContext()).
 */
package org.selveno.host;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.GraphqlErrorBuilder;
import graphql.execution.instrumentation.InstrumentationState;
import graphql.execution.instrumentation.SimplePerformantInstrumentation;
import graphql.execution.instrumentation.parameters.InstrumentationFieldFetchParameters;
import graphql.schema.DataFetcher;
import graphql.annotations.AnnotationsSchemaCreator;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;
import graphql.execution.DataFetcherExceptionHandlerParameters;
import graphql.execution.DataFetcherExceptionHandlerResult;

import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.selveno.modules.graphql.provider.dxm.BaseGqlClientException;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.admin.GqlAdminMutation;
import org.selveno.modules.graphql.provider.dxm.admin.GqlAdminQuery;
import org.selveno.modules.graphql.provider.dxm.osgi.annotations.GraphQLOsgiService;

class GraphQLEndpoint {

    private final ServiceTracker<DXGraphQLExtensionsProvider, DXGraphQLExtensionsProvider> providers;
    private final BundleContext context;

    GraphQLEndpoint(BundleContext context) {
        this.context = context;
        providers = new ServiceTracker<>(context, DXGraphQLExtensionsProvider.class, null);
        providers.open();
    }

    void serve(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONObject body = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        AnnotationsSchemaCreator.Builder schema = AnnotationsSchemaCreator.newAnnotationsSchema().setAlwaysPrettify(true)
                .query(DXGraphQLProvider.Query.class).mutation(DXGraphQLProvider.Mutation.class);
        for (DXGraphQLExtensionsProvider provider : providers.getTracked().values()) {
            for (Class<?> extension : provider.getExtensions()) {
                schema.typeExtension(extension);
                GraphQLTypeExtension extended = extension.getAnnotation(GraphQLTypeExtension.class);
                if (extended != null && extended.value() == GqlAdminQuery.class) {
                    schema.typeExtension(GqlAdminQuery.Root.class);
                } else if (extended != null && extended.value() == GqlAdminMutation.class) {
                    schema.typeExtension(GqlAdminMutation.Root.class);
                }
            }
        }
        ExecutionInput input = ExecutionInput.newExecutionInput(body.getString("query"))
                .variables(body.has("variables") ? body.getJSONObject("variables").toMap() : Map.of())
                .graphQLContext(Map.of(HttpServletRequest.class, req))
                .context(new graphql.servlet.GraphQLContext(Optional.of(req), Optional.of(resp)))
                .build();
        JSONObject result = new JSONObject(GraphQL.newGraphQL(schema.build()).instrumentation(new Injection())
                .defaultDataFetcherExceptionHandler(GraphQLEndpoint::error).build().execute(input).toSpecification());
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(result.toString());
    }

    /** A field's error says the message of the DataFetchingException that the field threw, or of the root cause. */
    private static CompletableFuture<DataFetcherExceptionHandlerResult> error(
            DataFetcherExceptionHandlerParameters parameters) {
        Throwable error = parameters.getException();
        while (!(error instanceof DataFetchingException) && error.getCause() != null) {
            error = error.getCause();
        }
        GraphqlErrorBuilder<?> builder = GraphqlErrorBuilder.newError(parameters.getDataFetchingEnvironment())
                .message(error.getMessage());
        if (error instanceof BaseGqlClientException) {
            builder.extensions(((BaseGqlClientException) error).getExtensions());
            if (((BaseGqlClientException) error).getErrorType() != null) {
                builder.errorType(((BaseGqlClientException) error).getErrorType());
            }
        }
        return CompletableFuture.completedFuture(DataFetcherExceptionHandlerResult.newResult(builder.build()).build());
    }

    /** Calls the @GraphQLOsgiService setters, and sets such fields, of the objects that fields answer. */
    private final class Injection extends SimplePerformantInstrumentation {

        @Override
        public DataFetcher<?> instrumentDataFetcher(DataFetcher<?> fetcher, InstrumentationFieldFetchParameters parameters,
                InstrumentationState state) {
            return environment -> {
                Object answer = fetcher.get(environment);
                for (Method setter : answer == null ? new Method[0] : answer.getClass().getMethods()) {
                    if (setter.isAnnotationPresent(GraphQLOsgiService.class) && setter.getParameterCount() == 1) {
                        Class<?> type = setter.getParameterTypes()[0];
                        setter.invoke(answer, context.getService(context.getServiceReference(type)));
                    }
                }
                for (Class<?> type = answer == null ? Object.class : answer.getClass(); type != Object.class;
                        type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        if (field.isAnnotationPresent(GraphQLOsgiService.class)) {
                            field.setAccessible(true);
                            field.set(answer, context.getService(context.getServiceReference(field.getType())));
                        }
                    }
                }
                return answer;
            };
        }
    }
}
