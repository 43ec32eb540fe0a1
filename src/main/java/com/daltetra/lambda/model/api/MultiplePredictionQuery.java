package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.List;

public class MultiplePredictionQuery {
    public List<Item> items;
    public ExplanationsQuery explanations;
    public PyPredictionAdvancedOptions pyPredictionAdvancedOptions;

    public static class Item {
        public JsonObject features;
        public JsonObject context;
    }

    /** Options read by Python scoring only. */
    public static class PyPredictionAdvancedOptions {
        /** Binary models: the positive (last) class is predicted when its probability reaches this. */
        public Double binaryThreshold;
    }
}
