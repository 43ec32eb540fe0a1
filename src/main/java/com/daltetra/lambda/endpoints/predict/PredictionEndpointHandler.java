/*
 * Builds one pooled pipeline at a time: first the enrich lookups from the config's enrich
 * mappings, then a Java or Python prediction step on the endpoint's model folder. Scoring a
 * message hands it to that step.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.endpoints.custompredict.CustomCodePredictionEndpointHandler;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.endpoints.predictcommon.PredictionStep;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

import java.io.File;

/**
 * Standard model endpoints (STD_*): the model in the endpoint's "model" folder is scored in Java
 * when useJava is set, else in a Python kernel.
 */
public class PredictionEndpointHandler extends CustomCodePredictionEndpointHandler<PredictionEndpointConfig, PredictionEndpointHandler.Pipeline> {
    public static class Pipeline extends PoolablePipelineWithEnrich {
        /**
         * Chosen in instantiatePipeline and null until then.
         */
        PredictionStep step;

        @Override
        public void destroy() {
            // The prediction step is released before the inherited enrich connections.
            step.destroy();
            super.destroy();
        }
    }

    public PredictionEndpointHandler(PredictionEndpointConfig config) {
        super(config);
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Pipeline instantiatePipeline() throws Exception {
        Pipeline pipeline = new Pipeline();
        // Enrich steps are built first, and each opens its own connection to the bundled
        // connection.
        pipeline.initEnrichMappings(config.enrichMapping, context);
        File modelFolder = context.getFileInEndpointFolder(config.id, "model");
        if (config.useJava) {
            pipeline.step = new JavaPredictionStep(modelFolder);
        } else {
            PythonPredictionStep step = new PythonPredictionStep(context, config.id, modelFolder);
            // The Python step starts its kernel in init(), and only a started step is stored; if
            // starting fails, init() releases the kernel itself.
            step.init();
            pipeline.step = step;
        }
        return pipeline;
    }

    @Override
    protected PredictionResponse predictStep(Pipeline pipeline, PipelineMessage pm) throws Exception {
        return pipeline.step.process(pm);
    }
}
