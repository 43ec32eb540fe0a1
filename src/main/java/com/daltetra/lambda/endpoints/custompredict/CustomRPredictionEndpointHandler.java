/*
 * Handler for custom R prediction endpoints: each pooled pipeline is a CustomRPredictionPipeline
 * built from the endpoint config and the handler's context, and scoring a message hands it to that
 * pipeline's predict step.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;

/** CUSTOM_R_PREDICTION endpoint: a user R function called once per row. */
public class CustomRPredictionEndpointHandler extends CustomCodePredictionEndpointHandler<CustomRPredictionEndpointConfig, CustomRPredictionPipeline> {
    public CustomRPredictionEndpointHandler(CustomRPredictionEndpointConfig config) {
        super(config);
        // Injects this handler's autowired fields, which can only happen once the base constructor
        // has run.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public CustomRPredictionPipeline instantiatePipeline() throws Exception {
        return new CustomRPredictionPipeline(config, context);
    }

    @Override
    protected PredictionResponse predictStep(CustomRPredictionPipeline pipeline, PipelineMessage pm) throws Exception {
        return pipeline.predict.process(pm);
    }
}
