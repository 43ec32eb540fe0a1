/*
 * Fields shared by prediction endpoints: flags for auditing and returning enriched data,
 * health-check queries, and left joins that enrich the query features.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.lambda.model.api.SinglePredictionQuery;

import java.util.ArrayList;
import java.util.List;

public class PredictionEndpointConfigBase extends LambdaEndpointConfig {
    public boolean auditPostEnrichData;
    public boolean returnPostEnrichData;
    public List<SinglePredictionQuery> healthCheckQueries = new ArrayList<>();
    public List<PredictionFeaturesLeftJoinMapping> enrichMapping = new ArrayList<>();
}
