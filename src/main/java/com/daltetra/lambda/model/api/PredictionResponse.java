/*
 * Data holders of a prediction or forecast answer: a list of result items, timings and the
 * answering context. Each kind of model uses its own item subclass, which adds a prediction field
 * of the type that kind produces. The shared base fields carry the ignore flag, the enrich output,
 * the explanations and audit-only elements.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Answer of a prediction or forecast query: one item per query row (one per series for forecasts).
 */
public class PredictionResponse {
    /**
     * Both start initialised, so steps can add items and durations without null checks.
     */
    public List<PredictionResponseItem> results = new ArrayList<>();
    public PredictionResponseTiming timing = new PredictionResponseTiming();
    public ResponseElements.Context apiContext;

    /** Durations in microseconds. */
    public static class PredictionResponseTiming {
        public long preProcessing, wait, enrich, prediction, postProcessing, predictionPredict, functionInternal;
        /**
         * Boxed, so it can stay null, unlike the primitive durations, which default to zero.
         */
        public Long predictionExplain;
    }

    public enum IgnoreReason {
        IGNORED_BY_MODEL
    }

    public static class PredictionResponseItem {
        public boolean ignored;
        public IgnoreReason ignoreReason;
        public JsonObject postEnrich;
        /** Per-feature contributions, when explanations were asked. */
        public Map<String, Double> explanations;
        /** Audited with the item, not returned. */
        public transient JsonObject additionalAuditElements = new JsonObject();
    }

    /**
     * The regression prediction is boxed, so the value can be null.
     */
    public static class RegressionResponseItem extends PredictionResponseItem {
        public Double prediction;
    }

    public static class ClassificationResponseItem extends PredictionResponseItem {
        public String prediction;
        public Map<String, Double> probas;
        public Short probaPercentile;
    }

    public static class MultiTargetRegressionResponseItem extends PredictionResponseItem {
        public Map<String, Double> predictions;
    }

    public static class CausalPredictionResponseItem extends PredictionResponseItem {
        /** Predicted effect of the treatment. */
        public Double prediction;
    }

    public static class ClusteringResponseItem extends PredictionResponseItem {
        public String cluster;
    }

    /**
     * One item per series: the series identifier and its forecast values.
     */
    public static class TimeseriesForecastingResponseItem extends PredictionResponseItem {
        public JsonObject timeseriesIdentifier;
        public List<Double> forecast;
    }

    public static class ObjectDetectionResponseItem extends PredictionResponseItem {
        public JsonArray prediction;
    }

    /**
     * The three arbitrary items differ only in the JSON type of prediction: any element, an object
     * or an array.
     */
    public static class ArbitraryPrimitiveResponseItem extends PredictionResponseItem {
        public JsonElement prediction;
    }

    public static class ArbitraryObjectResponseItem extends PredictionResponseItem {
        public JsonObject prediction;
    }

    public static class ArbitraryArrayResponseItem extends PredictionResponseItem {
        public JsonArray prediction;
    }
}
