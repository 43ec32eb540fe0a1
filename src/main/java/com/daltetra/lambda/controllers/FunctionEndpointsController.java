/*
 * Runs a function endpoint for POST or GET calls to the run route. The input JSON object comes
 * from the POST body, or from the query parameters for a GET. After the service's auth is checked,
 * the endpoint is acquired and its function handler runs the input. A normal result is written as
 * JSON. A result flagged as custom is parsed into a DKUCustomHTTPResponse and written by
 * writeCustomHTTPResponseToResponse as a raw status, headers and body.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.model.api.DKUCustomHTTPResponse;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class FunctionEndpointsController extends LambdaAPIControllerBase {

    @Autowired
    private LambdaContext lambdaContext;

    @Autowired
    private ServicesService serviceService;

    @Autowired
    private AuthVerificationService authService;

    @RequestMapping(value = { "/public/api/v1/{serviceId}/{endpointId}/run" }, method = { RequestMethod.POST, RequestMethod.GET})
    public void run(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try(ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
                ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
            // These MDC keys tag every log line this thread emits while handling the call, and are
            // removed when it ends.
            MDC.put("serviceId", serviceId);
            MDC.put("endpointId", endpointId);

            // Extract request payload
            JsonObject obj = new JsonObject();
            // Only the exact method name POST reads a body. The mapping admits only POST and GET,
            // so every other call reaching here is a GET.
            if (RequestMethod.POST.name().equals(req.getMethod())) {
                JsonObject requestBody = getRequestBodyAsOrNull(req, JsonObject.class);
                // An empty POST body does not fail; the function then runs with an empty object
                // {}.
                if (null != requestBody) {
                    obj = requestBody;
                } else {
                    logger.debug("Empty body received, treating it as an empty json object");
                }
            } else { // GET
                obj = LambdaControllerUtils.makeObjectFromReqParams(req.getParameterMap());
            }

            // The input is built before the service lookup and auth check, so it is read even for
            // calls that then fail them.
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            // The path serviceId is used directly for auth and the key, where the managed-platform
            // routes pass manager.getServiceId().
            authService.checkAuth(serviceId, manager.getConfig(), req);
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(serviceId, manager.getConfig(), req);

            // Extract request metadata
            boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
            RequestMetadata requestMetadata = RequestMetadata.extractFrom(req, isRequestMetadataEnabled);

            // Run the request
            ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
            try {
                // The cast assumes a function handler. Any other handler type throws
                // ClassCastException here, and the finally still releases the endpoint.
                FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                FunctionResponse functionResponse = reh.runAndLog(obj, re, apiKey, requestMetadata);

                if(Boolean.TRUE.equals(functionResponse.isRespCustom)) {
                    // For custom results, response holds the JSON of a DKUCustomHTTPResponse
                    // rather than the body to send.
                    DKUCustomHTTPResponse customFunctionResponse = JSON.parse(functionResponse.response, DKUCustomHTTPResponse.class);
                    // Called before the status, headers and body are written.
                    setHeader(resp);

                    if(null != customFunctionResponse) {
                        writeCustomHTTPResponseToResponse(resp, customFunctionResponse);
                    } else {
                        // When parsing yields null, the reply is a 204 with no body.
                        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                    }

                } else {
                    writeJSON2(resp, functionResponse);
                }

            } finally {
                manager.releaseEndpoint(re);
            }
        } finally {
            // This outer finally also runs when the service lookup, auth check or body parsing
            // throws, so the keys never outlive the call.
            MDC.remove("serviceId");
            MDC.remove("endpointId");
        }
    }

    /**
     * Header names must be one or more ASCII letters, digits, underscores or hyphens. X-Request_Id
     * passes, while Content Type or an empty name fails.
     */
    private static final Pattern HEADER_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    /**
     * Writes the status, then the headers, then the body. Status and headers no longer take effect
     * once writing the body has committed the response.
     */
    public void writeCustomHTTPResponseToResponse(HttpServletResponse resp, DKUCustomHTTPResponse customHTTPResponse) throws IOException {

        logger.traceV("Writing status code %d to response", customHTTPResponse.code);
        resp.setStatus(customHTTPResponse.code);

        // Headers are List<List<String>> instead of Map<String, String> to support headers with multiple values
        for(List<String> header:  customHTTPResponse.headers) {
            // A null or empty inner list is skipped rather than failing the whole response.
            if(CollectionUtils.isEmpty(header)) {
                logger.debug("Ignoring buggy header with empty key and value");
                continue;
            }
            // Element 0 is the name and element 1 the value. A one-element list such as ["X-Flag"]
            // sends X-Flag with an empty value, and elements past index 1 are ignored.
            String key = header.get(0);
            String value;
            if(header.size() > 1) {
                value = header.get(1);
            } else {
                value = "";
            }
            logger.traceV("Writing header %s to response", key);
            // An invalid name throws after the status and any earlier headers have already been
            // set.
            if (!HEADER_NAME_PATTERN.matcher(key).matches()) {
                throw new IllegalArgumentException("Header name `" + key + "' is not valid");
            }

            // addHeader appends, so a name listed twice produces two values for that header.
            resp.addHeader(key, value);
        }

        // Encoding depends on how body was encoded by the API
        if(null != customHTTPResponse.body) {
            if (customHTTPResponse.isBase64) {
                // Malformed base64 makes the decoder throw IllegalArgumentException before
                // anything is written to the body.
                byte[] decoded = Base64.getDecoder().decode(customHTTPResponse.body);
                logger.traceV("Writing binary body with length %d", decoded.length);
                // Binary bodies go through the output stream and text bodies through the writer,
                // so each response uses only one of the two.
                resp.getOutputStream().write(decoded);
                resp.getOutputStream().flush();
            } else {
                logger.traceV("Writing text body `%s' with length %d", customHTTPResponse.body, customHTTPResponse.body.length());
                // The charset must be set before getWriter is first called, or the writer would
                // not encode in UTF-8.
                resp.setCharacterEncoding("UTF-8");
                resp.getWriter().write(customHTTPResponse.body);
                resp.getWriter().flush();
            }
        } else {
            logger.trace("Empty body");
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.function.controller");
}
