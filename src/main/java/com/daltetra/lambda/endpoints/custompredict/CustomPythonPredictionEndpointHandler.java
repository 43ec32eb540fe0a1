/*
 * Serves user-Python prediction endpoints: it builds a pipeline from the endpoint config and the
 * inherited context, and scores each message with that pipeline's predict step.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;

/** CUSTOM_PREDICTION endpoint: user Python model code. */
public class CustomPythonPredictionEndpointHandler extends CustomCodePredictionEndpointHandler<CustomPythonPredictionEndpointConfig, CustomPythonPredictionPipeline> {
    public CustomPythonPredictionEndpointHandler(CustomPythonPredictionEndpointConfig config) {
        super(config);
        // The handler is created with new, so Spring-injected fields are filled in here
        // explicitly; they are still unset while super(config) runs.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public CustomPythonPredictionPipeline instantiatePipeline() throws Exception {
        // Each call builds a new pipeline from the handler's config and its inherited context.
        return new CustomPythonPredictionPipeline(config, context);
    }

    @Override
    protected PredictionResponse predictStep(CustomPythonPredictionPipeline pipeline, PipelineMessage pm) throws Exception {
        // Only the pipeline's predict step runs for a message.
        return pipeline.predict.process(pm);
    }
}
