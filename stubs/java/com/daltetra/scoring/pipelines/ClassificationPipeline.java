// Stand-in for the platform's classification scorer: one linear score per class, softmax probabilities.
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.util.RawObservation;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClassificationPipeline {
    protected final Build.DssPipelineMeta meta;

    public ClassificationPipeline(Build.DssPipelineMeta meta) {
        this.meta = meta;
    }

    public static class Result {
        private final String prediction;
        /** Class label to probability, in the model's class order. */
        final Map<String, Double> probas;

        Result(String prediction, Map<String, Double> probas) {
            this.prediction = prediction;
            this.probas = probas;
        }

        public String getPrediction() {
            return prediction;
        }
    }

    protected Result score(RawObservation obs) {
        Map<String, Double> scores = new LinkedHashMap<>();
        String best = null;
        for (Build.ClassModel c : meta.classes) {
            scores.put(c.label, obs.linear(c.intercept, c.coefs));
            if (best == null || scores.get(c.label) > scores.get(best)) best = c.label;
        }
        double max = scores.get(best), sum = 0;
        for (Map.Entry<String, Double> e : scores.entrySet()) {
            e.setValue(Math.exp(e.getValue() - max));
            sum += e.getValue();
        }
        for (Map.Entry<String, Double> e : scores.entrySet()) {
            e.setValue(e.getValue() / sum);
        }
        return new Result(best, scores);
    }

    public Try<Result> getPredictionResults(RawObservation obs) {
        return Try.of(() -> score(obs));
    }

    public Map<String, Double> remapProbabilities(Result result) {
        return new LinkedHashMap<>(result.probas);
    }
}
