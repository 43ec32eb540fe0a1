/*
 * Base class for function endpoints whose pipelines come from a pool: each subclass implements run
 * and the PoolCallbacks for its pipeline type P. Callers use runAndLog, which calls run, stamps
 * the response with a fresh API context, and then may emit one audit event depending on the
 * server's audit settings. Spring fills auditTrailService and lmContext through @Autowired, so
 * runAndLog needs the handler to be a wired bean. getMessageType and getQueryType return the same
 * labels that runAndLog puts in msgType and apinodeQueryType.
 */
package com.daltetra.lambda.endpoints.functioncommon;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.controllers.RequestMetadata;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.PoolCallbacks;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonObject;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class FunctionEndpointHandlerBase<C extends LambdaEndpointConfig, P extends PoolablePipeline>
        extends LambdaEndpointHandler<C> implements PoolCallbacks<P> {

    public FunctionEndpointHandlerBase(C config) {
        super(config);
    }

    @Autowired private AuditTrailService auditTrailService;
    @Autowired protected LambdaContext lmContext;

    /**
     * The response's timing and response fields are what runAndLog copies into the audit event, so
     * subclasses should fill them.
     */
    public abstract FunctionResponse run(JsonObject input, QueryAPIKey apiKey, RequestMetadata requestMetadata) throws Exception;

    private static DKULogger logger =DKULogger.getLogger("dku.lambda.pred");

    /**
     * Runs the function, then emits one audit event if query logging is on. An exception from run
     * propagates before anything is audited. An audit failure never fails the call.
     */
    public FunctionResponse runAndLog(JsonObject input, ServiceManager.RefcountedEndpoint re, QueryAPIKey apiKey, RequestMetadata requestMetadata) throws Exception {
        FunctionResponse resp = run(input, apiKey, requestMetadata);
        // Set before auditing so the emitted event carries the same context as the response.
        resp.apiContext = newContext();

        // The audit settings are fetched from the context on every call, not stored in this
        // handler.
        LambdaServerConfig.AuditLog al = lmContext.getAuditConfig();

        if (al.logQueries) {
            try {
                // The audit routing key and any extra metadata come from the endpoint's active
                // mapping. Timing and apiContext go through JSON and back so that they are added
                // as objects, not strings.
                AuditTrailService.EmittableAuditObj geo = auditTrailService.emittable("apinode-query", re.getActiveMapping().auditRoutingKey)
                        .with("msgType", "function-query")
                        .with("apinodeQueryType", "function")
                        .with("serviceId", context.getServiceId())
                        .with("endpointId", config.id)
                        .with("serviceGenerationId", context.getGenerationId())
                        .with("timing", JSON.parse(JSON.json(resp.timing), JsonObject.class))
                        .with("apiContext", JSON.parse(JSON.json(resp.apiContext), JsonObject.class))
                        .withAll(re.getActiveMapping().auditMetadata);
                // Inputs and results are recorded only when logQueries is also on.
                if (al.logInputs) {
                    geo.with("input", input);
                }
                if (al.logOutputs) {
                    // The result is stored as a JSON string, while the input is added as the
                    // object it already is.
                    geo.with("result", JSON.json(resp.response));
                }
                geo.emit();
            } catch (Exception e) {
                logger.warn("failed to log queries", e);
            }
        }

        return resp;
    }

    @Override
    protected String getMessageType() {
        // This must stay equal to the msgType value set in runAndLog.
        return "function-query";
    }

    @Override
    protected String getQueryType() {
        return "function";
    }
}
