/*
 * Adapts three managed-platform request formats (SageMaker, Vertex AI and Snowpark) to the
 * service's prediction and function endpoint handlers, and wraps the results in each platform's
 * response shape. Each handler resolves a ServiceManager, checks auth, fetches the API key used
 * for internal calls and extracts request metadata. It then parses the body, acquires a
 * reference-counted endpoint and branches on whether the endpoint's handler is a prediction or a
 * function handler. Once the endpoint is acquired, a finally block releases it on every path.
 * Function results flagged as custom HTTP responses are rejected in all three routes.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.Pair;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.api.SinglePredictionResponse;
import com.daltetra.lambda.model.api.SnowparkQuery;
import com.daltetra.lambda.model.api.SnowparkResponse;
import com.daltetra.lambda.model.api.VertexAIQuery;
import com.daltetra.lambda.model.api.VertexAIResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Endpoints for Deployment on fully Managed platforms like Vertex AI, Snowpark or SageMaker
 */
@Controller
public class FullyManagedEndpointsController extends LambdaAPIControllerBase {

    @Autowired
    private LambdaContext lambdaContext;

    @Autowired
    private ServicesService serviceService;

    @Autowired
    private AuthVerificationService authService;

    /**
     * AWS Sagemaker endpoint compatibility. The endpoint should be configured 
     * per instance, as the query does not carry any identifier
     */
    @RequestMapping(value = "/public/api/v1/sagemaker/invocations", method = RequestMethod.POST)
    public void execInvocations(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The route carries no service or endpoint id. The manager comes from the single-service
        // lookup, and the endpoint comes from the service's stored main endpoint id below.
        ServiceManager manager = serviceService.getUniqueServiceManagerCheckExistence();
        authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
        // This key is what gets passed to predict or runAndLog. It is fetched separately from the
        // auth check just above.
        QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);
        boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
        RequestMetadata requestMetadata = RequestMetadata.extractFrom(req, isRequestMetadataEnabled);

        // The body is read once into a JSON tree. The dispatch member and, for prediction
        // handlers, the whole query are both parsed from this tree rather than from the request
        // again. A body that is not a JSON object makes getAsJsonObject throw.
        JsonElement jsonReq = getRequestBodyAs(req, JsonElement.class);

        PredictionQueryDispatch dispatch = parseRequestBodyAs(jsonReq.getAsJsonObject().get("dispatch"), PredictionQueryDispatch.class);
        
        // Both null and an empty string count as undefined here. Either ends the call with an
        // internal error before any endpoint is acquired.
        String endpointId = serviceService.readState(manager.getServiceId()).mainEndpointId;
        if (StringUtils.isEmpty(endpointId)) {
            throw ErrorContext.ice("Main endpoint id has not been defined in the service " + manager.getServiceId());
        }

        // Acquiring takes a reference that must be given back through releaseEndpoint, which the
        // inner finally does.
        ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, dispatch);
        LambdaEndpointHandler<?> handler = re.getHandler();
        // Unlike the other two routes, the log context ids come from the handler's context,
        // because the URL names neither the service nor the endpoint.
        ResponseElements.Context context = handler.newContext();
        try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + context.serviceId);
                ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + context.endpointId)) {
            try {

                if (handler instanceof PredictionEndpointHandlerBase<?, ?>) {
                    // Taken before the body is converted into a query, so the time passed to
                    // predict includes that parsing.
                    long startTimeN = System.nanoTime();

                    MultiplePredictionQuery mpq = parseRequestBodyAs(jsonReq, MultiplePredictionQuery.class);
                    // A body without an items array fails here, after acquisition, and the finally
                    // still releases the endpoint.
                    require(mpq.items != null, "'items' is required");

                    PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
                    writeJSON2(resp, peh.predict(startTimeN, re, mpq, apiKey, requestMetadata));

                } else if (handler instanceof FunctionEndpointHandlerBase<?, ?>) {

                    FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                    // The whole body object, dispatch member included, is passed as the function
                    // input.
                    FunctionResponse functionResponse = reh.runAndLog(jsonReq.getAsJsonObject(), re, apiKey, requestMetadata);

                    // Boolean.TRUE.equals treats a null flag as false, so only an explicit true is
                    // rejected. Nothing has been written to the response when this throws.
                    if(Boolean.TRUE.equals(functionResponse.isRespCustom)) {
                        throw new UnsupportedOperationException("Custom response is not supported for endpoints Deployed on SageMaker or Azure ML");
                    }

                    writeJSON2(resp, functionResponse);

                } else {
                    // A handler of any other type is rejected, and the endpoint is still released.
                    throw new UnsupportedOperationException("Unsupported endpoint type");
                }

            } finally {
                manager.releaseEndpoint(re);
            }
        }
    }

    /**
     * Query endpoints over Google Vertex AI
     */
    @RequestMapping(value = "/public/api/v1/vertex-ai/{serviceId}/{endpointId}/predict", method = RequestMethod.POST)
    public void execVertexAI(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        // Here the ids come from the path, so they are pushed first and also tag errors from the
        // service lookup and auth check.
        try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
                ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {

            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);
            boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
            RequestMetadata requestMetadata = RequestMetadata.extractFrom(req, isRequestMetadataEnabled);

            VertexAIQuery vq = getRequestBodyAs(req, VertexAIQuery.class);
            // Only the top-level instances array is checked. Each instance then becomes one
            // prediction item or one function input.
            require(vq.instances != null, "'instances' is required");

            // Without a parameters object, dispatch stays null and is passed as null to
            // acquireEndpoint.
            PredictionQueryDispatch dispatch = null;
            if (Objects.nonNull(vq.parameters))
                dispatch = parseRequestBodyAs(vq.parameters.get("dispatch"), PredictionQueryDispatch.class);

            ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, dispatch);
            LambdaEndpointHandler<?> handler = re.getHandler();
            try {
                if (handler instanceof PredictionEndpointHandlerBase<?, ?>) {
                    long startTimeN = System.nanoTime();

                    // Prediction endpoints score every instance in one predict call, with the
                    // timer started just before this conversion.
                    MultiplePredictionQuery mpq = vq.toMultiplePredictionQuery();

                    PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
                    PredictionResponse presp = peh.predict(startTimeN, re, mpq, apiKey, requestMetadata);
                    writeJSON2(resp, new VertexAIResponse(presp));

                } else if (handler instanceof FunctionEndpointHandlerBase<?, ?>) {
                    // Function endpoints run once per instance, in order, and results are
                    // collected in that same order for VertexAIResponse.
                    List<FunctionResponse> functionResponse = new ArrayList<>();

                    for (final JsonObject instance: vq.instances) {
                        FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                        final FunctionResponse response = reh.runAndLog(instance, re, apiKey, requestMetadata);

                        // The first custom response aborts the loop with an exception. Results
                        // already collected are dropped and nothing is written.
                        if(Boolean.TRUE.equals(response.isRespCustom)) {
                            throw new UnsupportedOperationException("Custom response not supported on VertexAI");
                        }
                        functionResponse.add(response);
                    }
                    writeJSON2(resp, new VertexAIResponse(functionResponse));

                } else {
                    throw new UnsupportedOperationException("Unsupported endpoint type");
                }
            } finally {
                manager.releaseEndpoint(re);
            }
        }
    }

    /**
     * Query endpoints on Snowpark
     */
    @RequestMapping(value = "/public/api/v1/snowpark/{serviceId}/{endpointId}/predict", method = RequestMethod.POST)
    public void execSnowpark(HttpServletRequest req, HttpServletResponse resp,
                             @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
             ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {

            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);
            boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
            RequestMetadata requestMetadata = RequestMetadata.extractFrom(req, isRequestMetadataEnabled);

            SnowparkQuery sq = getRequestBodyAs(req, SnowparkQuery.class);
            require(sq.data != null, "'data' is required");

            // Snowpark bodies carry no dispatch, so this route acquires the endpoint with null.
            ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
            LambdaEndpointHandler<?> handler = re.getHandler();
            try {
                if (handler instanceof PredictionEndpointHandlerBase<?, ?>) {

                    PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
                    // Each pair's Integer is passed through unchanged beside the matching
                    // response, so fromResponses receives the same keys that came out of the
                    // query.
                    List<Pair<Integer, SinglePredictionQuery>> queries = sq.toSinglePredictionQueries();
                    List<Pair<Integer, SinglePredictionResponse>> predictionResponses = new ArrayList<>();

                    for (final Pair<Integer, SinglePredictionQuery> query: queries) {
                        // Taken per query, so each predict call is timed on its own rather than
                        // for the whole batch.
                        long startTimeN = System.nanoTime();
                        // Queries run one after another. An exception from any of them aborts the
                        // batch, and no partial response is written.
                        final PredictionResponse pred = peh.predict(startTimeN, re, query.second, apiKey, requestMetadata);
                        predictionResponses.add(new Pair(query.first, new SinglePredictionResponse(pred)));
                    }

                    SnowparkResponse snowparkResponse = SnowparkResponse.fromResponses(predictionResponses);
                    writeJSON2(resp, snowparkResponse);

                } else if (handler instanceof FunctionEndpointHandlerBase<?, ?>) {
                   FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                   // Function endpoints take each item as a separate input, with the same Integer
                   // pass-through as the prediction branch.
                   List<Pair<Integer, JsonObject>> queries = sq.toItems();
                   List<Pair<Integer, FunctionResponse>> functionResponses = new ArrayList<>();

                   for (final Pair<Integer, JsonObject> query: queries) {
                       final FunctionResponse fresp = reh.runAndLog(query.second, re, apiKey, requestMetadata);
                       // As in the other routes, a custom response from any item throws and
                       // discards the results gathered so far.
                       if(Boolean.TRUE.equals(fresp.isRespCustom)) {
                           throw new UnsupportedOperationException("Custom response not supported on Snowpark");
                       }
                       functionResponses.add(new Pair(query.first, fresp));
                   }

                   SnowparkResponse snowparkResponse = SnowparkResponse.fromResponses(functionResponses);
                   writeJSON2(resp, snowparkResponse);

                } else {
                    throw new UnsupportedOperationException("Unsupported endpoint type");
                }
            } finally {
                // Runs on every outcome after acquisition, including the custom-response and
                // unsupported-type exceptions.
                manager.releaseEndpoint(re);
            }
        }
    }
}
