package com.daltetra.lambda.model.api;

import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Snowpark external function body: {"data": [[rowIndex, value], ...]}. Each row carries exactly one
 * value, a JSON object (e.g. built with OBJECT_CONSTRUCT): the features of a prediction, or the
 * input of a function.
 */
public class SnowparkQuery {
    public List<JsonArray> data;

    public List<Pair<Integer, SinglePredictionQuery>> toSinglePredictionQueries() {
        List<Pair<Integer, SinglePredictionQuery>> ret = new ArrayList<>();
        for (Pair<Integer, JsonObject> item : toItems()) {
            SinglePredictionQuery q = new SinglePredictionQuery();
            q.features = item.second;
            ret.add(new Pair<>(item.first, q));
        }
        return ret;
    }

    public List<Pair<Integer, JsonObject>> toItems() {
        List<Pair<Integer, JsonObject>> ret = new ArrayList<>();
        for (JsonArray row : data) {
            if (row.size() != 2 || !row.get(1).isJsonObject()) {
                throw new IllegalArgumentException("Each row must be [rowIndex, {object}]");
            }
            ret.add(new Pair<>(row.get(0).getAsInt(), row.get(1).getAsJsonObject()));
        }
        return ret;
    }
}
