package com.daltetra.lambda.model.api;

/**
 * Answer to a single prediction query: its one result item, with the timing and API context.
 */
public class SinglePredictionResponse {
    public PredictionResponse.PredictionResponseItem result;
    public PredictionResponse.PredictionResponseTiming timing;
    public ResponseElements.Context apiContext;

    public SinglePredictionResponse(PredictionResponse resp) {
        result = resp.results.get(0);
        timing = resp.timing;
        apiContext = resp.apiContext;
    }
}
