/*
 * Holds the left-join enrich steps of a pooled pipeline, built from the endpoint's mappings, and
 * closes their connections when the pipeline is destroyed.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.endpoints.predict.SQLLeftJoinEnrichStep;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping;

import java.util.ArrayList;
import java.util.List;

/** A pooled pipeline that first enriches the rows with left joins on lookup tables. */
public class PoolablePipelineWithEnrich implements PoolablePipeline {
    public List<SQLLeftJoinEnrichStep> sqlEnrich = new ArrayList<>();

    public void initEnrichMappings(List<PredictionFeaturesLeftJoinMapping> mappings, ServiceGenContext ctx) throws Exception {
        for (PredictionFeaturesLeftJoinMapping mapping : mappings) {
            // One step per mapping, kept in mapping order; if a step fails to build, the loop
            // stops and the earlier steps stay in the list for destroy().
            sqlEnrich.add(new SQLLeftJoinEnrichStep(mapping, ctx));
        }
    }

    @Override
    public void destroy() {
        for (SQLLeftJoinEnrichStep step : sqlEnrich) {
            step.close();
        }
    }
}
