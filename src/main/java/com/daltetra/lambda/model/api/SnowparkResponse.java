package com.daltetra.lambda.model.api;

import com.daltetra.dip.utils.Pair;

import java.util.ArrayList;
import java.util.List;

/** Snowpark external function answer: {"data": [[rowIndex, response], ...]}. */
public class SnowparkResponse {
    public List<List<Object>> data = new ArrayList<>();

    /** Generic because it serves both SinglePredictionResponse and FunctionResponse rows. */
    public static <X> SnowparkResponse fromResponses(List<Pair<Integer, X>> responses) {
        SnowparkResponse ret = new SnowparkResponse();
        for (Pair<Integer, X> r : responses) {
            ret.data.add(List.of(r.first, r.second));
        }
        return ret;
    }
}
