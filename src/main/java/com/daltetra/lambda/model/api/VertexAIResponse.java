package com.daltetra.lambda.model.api;

import java.util.ArrayList;
import java.util.List;

/** Vertex AI response body: one prediction per instance, in order. */
public class VertexAIResponse {
    public List<Object> predictions = new ArrayList<>();

    public VertexAIResponse(PredictionResponse resp) {
        predictions.addAll(resp.results);
    }

    public VertexAIResponse(List<FunctionResponse> responses) {
        for (FunctionResponse r : responses) {
            predictions.add(r.response);
        }
    }
}
