package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.List;

/** Rows of the past series to forecast from. */
public class ForecastQuery {
    public List<JsonObject> items;
    public MultiplePredictionQuery.PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
}
