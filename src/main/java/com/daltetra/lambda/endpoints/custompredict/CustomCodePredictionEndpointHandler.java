/*
 * Runs one prediction request on a pipeline taken from a pool. Its SQL enrichment steps are
 * applied to the message, and then the subclass's predictStep runs. The pipeline goes back to the
 * pool and the stage timings are written into the response. Subclasses decide how a pipeline is
 * built and how prediction runs on it. A failure at any step hands the pipeline to destroyOnError
 * instead of reusing it.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.lambda.endpoints.predict.SQLLeftJoinEnrichStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfigBase;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class CustomCodePredictionEndpointHandler<
        PEC extends PredictionEndpointConfigBase, PP extends PoolablePipelineWithEnrich>
        extends PredictionEndpointHandlerBase<PEC,PP> {

    public CustomCodePredictionEndpointHandler(PEC config) {
        super(config);
    }

    @Override
    public abstract PP instantiatePipeline() throws Exception;

    /**
     * Called with a pipeline that is already acquired and a message that is already enriched. The
     * returned response needs a non-null timing object, because predict writes into it.
     */
    protected abstract PredictionResponse predictStep(PP pipeline, PipelineMessage pm) throws Exception;

    @Override
    protected EnrichedPredictionResponse predict(long startTimeN, PipelineMessage pm) throws Exception {
        requestsMeter.mark();

        long preprocessedN = System.nanoTime();
        logger.info("Predict on CPEH" + loggerSuffix);

        PP pipeline = pool.acquire();
        try {
            long acquiredN = System.nanoTime();
            try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx(enrichTimer)) {
                for (SQLLeftJoinEnrichStep se : pipeline.sqlEnrich) {
                    se.process(pm);
                }
            }

            // Collected after enrichment and before predictStep, so the audited or returned data
            // shows the rows as the enrichment left them.
            List<JsonObject> postEnrich = collectPostEnrichDataIfNeeded(pm, config.auditPostEnrichData,
                    config.returnPostEnrichData);

            long enrichedN = System.nanoTime();
            PredictionResponse ret;
            try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx(predictTimer)) {
                ret = predictStep(pipeline, pm);
            }

            long predictedN = System.nanoTime();
            pool.release(pipeline);
            long finishedN = System.nanoTime();

            // Each stage is the gap between two consecutive nanoTime marks, divided by 1000 to
            // give microseconds. For example, 2,500,000 ns spent waiting for the pool gives wait =
            // 2500.
            ret.timing.preProcessing = (preprocessedN - startTimeN) / 1000L;
            ret.timing.wait = (acquiredN - preprocessedN) / 1000L;
            ret.timing.enrich = (enrichedN - acquiredN) / 1000L;
            ret.timing.prediction = (predictedN - enrichedN) / 1000L;
            ret.timing.postProcessing = (finishedN - predictedN) / 1000L;

            enrichPredictionResponseWithPostEnrichData(ret, postEnrich, config.auditPostEnrichData, config.returnPostEnrichData);

            EnrichedPredictionResponse epr = new EnrichedPredictionResponse();
            epr.response = ret;
            return epr;
        } catch (Throwable t) {
            pool.destroyOnError(pipeline);
            throw t;
        }
    }

    private static Logger logger = Logger.getLogger("dku.lambda.custPredEPH");
}
