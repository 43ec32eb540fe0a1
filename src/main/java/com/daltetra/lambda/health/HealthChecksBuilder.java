/*
 * Builds the named health checks for one service: each prediction endpoint gets one check per
 * configured health-check query, keyed by endpoint id and the query's position. Other endpoint
 * types add nothing.
 */
package com.daltetra.lambda.health;

import com.codahale.metrics.health.HealthCheck;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfigBase;

import java.util.HashMap;
import java.util.Map;

public class HealthChecksBuilder {
	
	public static Map<String, HealthCheck> buildForService(String serviceId, LambdaServiceConfig serviceConfig) {
        final Map<String, HealthCheck> ret = new HashMap<>();
        for(LambdaEndpointConfig lec: serviceConfig.endpoints){
            // Only these three types are cast to the prediction config, because only they carry
            // health-check queries.
            if (lec.type == LambdaEndpointConfig.EndpointType.STD_PREDICTION || lec.type == LambdaEndpointConfig.EndpointType.CUSTOM_PREDICTION || lec.type == LambdaEndpointConfig.EndpointType.CUSTOM_R_PREDICTION){
                PredictionEndpointConfigBase epConfig = (PredictionEndpointConfigBase)lec;
                int i = 0;
                for(SinglePredictionQuery spq: epConfig.healthCheckQueries){
                    // The index restarts at 0 for each endpoint, so queries of endpoint "ep"
                    // become "ep-0", "ep-1"; two endpoints with the same id would overwrite each
                    // other's entries.
                    ret.put(epConfig.id + "-" + (i++), new PredictionEndpointHealthCheck(serviceId, epConfig.id, spq));
                }
            }
        }
        return ret;
    }

}
