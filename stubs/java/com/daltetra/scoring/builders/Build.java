// Stand-in for the platform's scoring model loader: reads model.json from the model folder.
package com.daltetra.scoring.builders;

import com.daltetra.dip.utils.JSON;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.RegressionPipeline;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Model file {@code <model folder>/model.json}: "type", "features" {name: NUMERIC|CATEGORY}, and per type:
 * REGRESSION "intercept" + "coefs" {feature or "feature=value": coef};
 * classification "classes" [{"label", "intercept", "coefs"}] (softmax probabilities, the top one is predicted);
 * BINARY_PROBABILISTIC optional "percentiles": ascending thresholds on the last class's probability.
 */
public class Build {
    public static class DssPipelineMeta {
        public enum Type {
            REGRESSION, CLASSIFICATION_ONLY, BINARY_PROBABILISTIC, MULTICLASS_PROBABILISTIC,
            CLUSTERING, MULTITARGET_REGRESSION, CAUSAL, FORECAST
        }

        public Type type;
        public Map<String, String> features = new LinkedHashMap<>();
        public double intercept;
        public Map<String, Double> coefs = new HashMap<>();
        public List<ClassModel> classes;
        public List<Double> percentiles;
    }

    public static class ClassModel {
        public String label;
        public double intercept;
        public Map<String, Double> coefs = new HashMap<>();
    }

    public static DssPipelineMeta pipelineMeta(URL modelFolder) throws IOException {
        try (InputStream in = new URL(modelFolder, "model.json").openStream()) {
            return JSON.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), DssPipelineMeta.class);
        }
    }

    public static Coercion coercion(URL modelFolder) throws IOException {
        return new Coercion(pipelineMeta(modelFolder).features);
    }

    public static Normalization normalization(URL modelFolder, DssPipelineMeta meta) {
        return new Normalization(meta.features.keySet());
    }

    public static RegressionPipeline regressionPipeline(URL modelFolder, DssPipelineMeta meta) {
        return new RegressionPipeline(meta);
    }

    public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL modelFolder, DssPipelineMeta meta) {
        return new NonProbabilisticClassificationPipeline(meta);
    }

    public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL modelFolder, DssPipelineMeta meta) {
        return new BinaryProbabilisticPipeline(meta);
    }

    public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL modelFolder, DssPipelineMeta meta) {
        return new MulticlassProbabilisticPipeline(meta);
    }
}
