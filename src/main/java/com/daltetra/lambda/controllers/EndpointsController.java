/*
 * Serves the node's HTTP query routes for endpoints, the OpenAPI doc route and the alive routes.
 * Each endpoint route passes a lambda to call. call resolves the service, checks its API key,
 * gathers request metadata and reads the body. It then acquires a reference-counted endpoint for
 * the generation chosen by the body's dispatch member, runs the lambda, writes the result as JSON
 * and releases the endpoint. Inside each lambda, the endpoint's handler is cast to the type the
 * route needs, so a route used on the wrong kind of endpoint fails before any query work. The
 * OpenAPI and alive routes skip call and check service or admin keys themselves.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.datasetlookup.DatasetsLookupEndpointHandler;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.sqlquery.SQLQueryEndpointHandler;
import com.daltetra.lambda.model.api.ForecastQuery;
import com.daltetra.lambda.model.api.LookupModel;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.api.SinglePredictionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.AliveService;
import com.daltetra.lambda.services.LambdaOpenAPIService;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.nio.file.Files;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Query routes of prediction, forecast, lookup and SQL endpoints, the services' OpenAPI doc, and
 * the node's alive routes. Endpoint query bodies are JSON objects; their optional "dispatch"
 * member picks the generation.
 */
@Controller
public class EndpointsController extends LambdaAPIControllerBase {

    @Autowired
    private LambdaContext lambdaContext;

    @Autowired
    private ServicesService serviceService;

    @Autowired
    private AuthVerificationService authService;

    @Autowired
    private ApiNodeAuthVerificationService adminAuthService;

    @Autowired
    private AliveService aliveService;

    @Autowired
    private LambdaOpenAPIService openAPIService;

    /**
     * One route's work on an acquired endpoint; call writes whatever it returns as the JSON
     * response.
     */
    private interface EndpointCall {
        Object run(ServiceManager.RefcountedEndpoint re, JsonObject body, QueryAPIKey apiKey, RequestMetadata requestMetadata) throws Exception;
    }

    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/predict", method = RequestMethod.POST)
    public void predict(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        call(req, resp, serviceId, endpointId, (re, body, apiKey, requestMetadata) -> {
            // The time is taken before the body is parsed, so any duration the handler measures
            // from startTimeN includes parsing.
            long startTimeN = System.nanoTime();
            SinglePredictionQuery q = parseRequestBodyAs(body, SinglePredictionQuery.class);
            require(q.features != null, "'features' is required");
            // The single-row result is wrapped in SinglePredictionResponse, while predict-multi
            // returns the handler's result as it is.
            return new SinglePredictionResponse(handler(re, PredictionEndpointHandlerBase.class).predict(startTimeN, re, q, apiKey, requestMetadata));
        });
    }

    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/predict-multi", method = RequestMethod.POST)
    public void predictMulti(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        call(req, resp, serviceId, endpointId, (re, body, apiKey, requestMetadata) -> {
            long startTimeN = System.nanoTime();
            MultiplePredictionQuery q = parseRequestBodyAs(body, MultiplePredictionQuery.class);
            require(q.items != null, "'items' is required");
            // Same predict method name as the single route; the MultiplePredictionQuery argument
            // selects the multi-item overload.
            return handler(re, PredictionEndpointHandlerBase.class).predict(startTimeN, re, q, apiKey, requestMetadata);
        });
    }

    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/forecast", method = RequestMethod.POST)
    public void forecast(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        call(req, resp, serviceId, endpointId, (re, body, apiKey, requestMetadata) -> {
            long startTimeN = System.nanoTime();
            ForecastQuery q = parseRequestBodyAs(body, ForecastQuery.class);
            require(q.items != null, "'items' is required");
            // Unlike the predict routes, forecast is given no request metadata.
            return handler(re, PredictionEndpointHandlerBase.class).forecast(startTimeN, re, q, apiKey);
        });
    }

    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/lookup", method = RequestMethod.POST)
    public void lookup(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        call(req, resp, serviceId, endpointId, (re, body, apiKey, requestMetadata) -> {
            LookupModel.SingleLookupQuery q = parseRequestBodyAs(body, LookupModel.SingleLookupQuery.class);
            require(q.data != null, "'data' is required");
            // Lookups need a DatasetsLookupEndpointHandler and pass on neither the API key nor a
            // start time.
            return handler(re, DatasetsLookupEndpointHandler.class).lookupSimple(q, re);
        });
    }

    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/lookup-multi", method = RequestMethod.POST)
    public void lookupMulti(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        call(req, resp, serviceId, endpointId, (re, body, apiKey, requestMetadata) -> {
            LookupModel.MultipleLookupQuery q = parseRequestBodyAs(body, LookupModel.MultipleLookupQuery.class);
            require(q.items != null, "'items' is required");
            return handler(re, DatasetsLookupEndpointHandler.class).lookupMulti(q, re);
        });
    }

    /**
     * The body's members are the query parameters.
     */
    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/query", method = RequestMethod.POST)
    public void query(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        // The whole body is passed on, including its dispatch member if one was sent.
        call(req, resp, serviceId, endpointId, (re, body, apiKey, requestMetadata) ->
                handler(re, SQLQueryEndpointHandler.class).run(body, re));
    }

    /**
     * Shared by the endpoint query routes: auth, body, acquire, run, write, release.
     */
    private void call(HttpServletRequest req, HttpServletResponse resp, String serviceId, String endpointId, EndpointCall call) throws Exception {
        // Both NDC entries stay pushed for the whole call, so logs and errors from every step
        // carry the service and endpoint; try-with-resources pops them in reverse order.
        try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
                ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
            // The auth rules live in the service's config, so the service is resolved before any
            // key is checked.
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            authService.checkAuth(serviceId, manager.getConfig(), req);
            // The key is looked up a second time; for a public service called without a key, this
            // is null even though checkAuth passed.
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(serviceId, manager.getConfig(), req);
            // Null unless the server config turns on isRequestMetadataEnabled.
            RequestMetadata requestMetadata = RequestMetadata.extractFrom(req, lambdaContext.getMandatoryConfig().isRequestMetadataEnabled);

            JsonObject body = getRequestBodyAs(req, JsonObject.class);
            // Gson's get returns null when the body has no dispatch member; the selectors treat a
            // null dispatch as having no key.
            PredictionQueryDispatch dispatch = parseRequestBodyAs(body.get("dispatch"), PredictionQueryDispatch.class);

            // Every step above can fail without holding an endpoint; from here on, the reference
            // must be released.
            ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, dispatch);
            try {
                // The finally block releases the endpoint whether the route's work or the response
                // write throws, which keeps the reference count balanced.
                writeJSON2(resp, call.run(re, body, apiKey, requestMetadata));
            } finally {
                manager.releaseEndpoint(re);
            }
        }
    }

    /**
     * The endpoint's handler as the type the route needs; another endpoint type is a bad request.
     */
    private static <T> T handler(ServiceManager.RefcountedEndpoint re, Class<T> clazz) {
        // The check runs on the handler object, so subclasses of the requested type pass. Example:
        // an endpoint whose handler is not a PredictionEndpointHandlerBase fails here when called
        // on /predict.
        if (!clazz.isInstance(re.getHandler())) {
            throw new IllegalArgumentException("This endpoint does not support this kind of query");
        }
        return clazz.cast(re.getHandler());
    }

    @RequestMapping(value = "/public/api/v1/{serviceId}/openapi", method = RequestMethod.GET)
    public void getOpenAPIDoc(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId)) {
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            // The doc is looked up before auth, but a missing doc is reported only after auth
            // passes, so a caller without a valid key cannot tell whether a doc exists.
            File doc = openAPIService.getOpenAPIDocFileOrNull_Check(serviceId);
            authService.checkAuth(serviceId, manager.getConfig(), req);
            if (doc == null) {
                throw new NotFoundException("No OpenAPI doc for service " + serviceId);
            }
            setHeader(resp);
            resp.setContentType("application/json");
            // The file's bytes are streamed unchanged as the response body.
            Files.copy(doc.toPath(), resp.getOutputStream());
        }
    }

    @RequestMapping(value = "/isAlive", method = RequestMethod.GET)
    public void isAlive(HttpServletResponse resp) throws Exception {
        // No key is checked, so any caller can read the alive state.
        writeJSON2(resp, aliveService.isAlive(new JsonObject()));
    }

    @RequestMapping(value = "/admin/api/set-alive", method = RequestMethod.POST)
    public void setAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The admin key is checked first, so an unauthorised call never changes the alive state.
        adminAuthService.verifyDebugAccess(req);
        aliveService.setAlive();
        writeSimpleOK(resp);
    }

    @RequestMapping(value = "/admin/api/set-not-alive", method = RequestMethod.POST)
    public void setNotAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        adminAuthService.verifyDebugAccess(req);
        aliveService.setNotAlive();
        writeSimpleOK(resp);
    }
}
