package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertex AI request body: each instance is the features object of one item to predict;
 * parameters may carry a "dispatch" member.
 */
public class VertexAIQuery {
    public List<JsonObject> instances;
    public JsonObject parameters;

    public MultiplePredictionQuery toMultiplePredictionQuery() {
        MultiplePredictionQuery mpq = new MultiplePredictionQuery();
        mpq.items = new ArrayList<>();
        for (JsonObject instance : instances) {
            MultiplePredictionQuery.Item item = new MultiplePredictionQuery.Item();
            item.features = instance;
            mpq.items.add(item);
        }
        return mpq;
    }
}
