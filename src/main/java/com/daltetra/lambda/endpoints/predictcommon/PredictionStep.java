package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.lambda.model.api.PredictionResponse;

/** Scores the rows of a message: one response item per row (per series for forecasts). */
public interface PredictionStep {
    PredictionResponse process(PipelineMessage message) throws Exception;

    void destroy();
}
