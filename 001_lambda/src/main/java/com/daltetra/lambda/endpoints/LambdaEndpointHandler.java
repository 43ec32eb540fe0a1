package com.daltetra.lambda.endpoints;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

/**
 * base class for handlers of endpoints
 * (ie. the actual implementation, with a pool of pipelines under the hood)
 *
 * @param <C> the type of configuration for the handled endpoint
 */
public abstract class LambdaEndpointHandler<C extends LambdaEndpointConfig> {

    // context
    protected final C config;
    protected EndpointServerSideConfig serverEndpointConfig;
    protected ServiceGenContext context;

    /**
     * Only config is set here; context and serverEndpointConfig stay null until init runs.
     */
    public LambdaEndpointHandler(C config) {
        this.config = config;
    }

    /**
     * initialize the endpoint handler
     *
     * @param context the ServiceGenContext of the service the handler lives in
     * @throws Exception
     */
    public void init(ServiceGenContext context) throws Exception {
        // Subclass overrides must call this first, since they read context and
        // serverEndpointConfig afterwards.
        this.context = context;
        this.serverEndpointConfig = context.getServerEndpointConfig(config.id);
    }

    /**
     * destroy the endpoint handler
     */
    public abstract void destroy();

    /**
     * return a Context with information about the current handler
     *
     * @return a Context with the endpointId, the serviceId and the serviceGenerationId
     */
    public ResponseElements.Context newContext() {
        // Requires init to have run; with a null context this throws NullPointerException.
        ResponseElements.Context c = new ResponseElements.Context();
        c.endpointId = config.id;
        c.serviceId = context.getServiceId();
        c.serviceGeneration = context.getGenerationId();
        return c;
    }
}
