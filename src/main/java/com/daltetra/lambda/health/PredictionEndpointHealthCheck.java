package com.daltetra.lambda.health;

import com.codahale.metrics.health.HealthCheck;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;

/**
 * Runs one configured query through a prediction endpoint, as a request would. Unhealthy when the
 * query fails (HealthCheck.execute turns the exception into an unhealthy result with its message).
 */
public class PredictionEndpointHealthCheck extends HealthCheck {
    private final String serviceId;
    private final String endpointId;
    private final SinglePredictionQuery query;

    public PredictionEndpointHealthCheck(String serviceId, String endpointId, SinglePredictionQuery query) {
        this.serviceId = serviceId;
        this.endpointId = endpointId;
        this.query = query;
    }

    @Override
    protected Result check() throws Exception {
        ServiceManager manager = SpringUtils.getInstance().getBean(ServicesService.class).getServiceManagerCheck(serviceId);
        ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
        try {
            ((PredictionEndpointHandlerBase<?, ?>) re.getHandler()).predict(System.nanoTime(), re, query, null, null);
        } finally {
            manager.releaseEndpoint(re);
        }
        return Result.healthy();
    }
}
