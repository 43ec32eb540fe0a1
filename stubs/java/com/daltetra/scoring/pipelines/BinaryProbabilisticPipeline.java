// Stand-in for the platform's binary probabilistic scorer, with the probability percentile.
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.Build;

public class BinaryProbabilisticPipeline extends ClassificationPipeline {
    public BinaryProbabilisticPipeline(Build.DssPipelineMeta meta) {
        super(meta);
    }

    /** Number of the model's percentile thresholds at or below the last class's probability. */
    public Try<Short> getProbaPercentile(Result result) {
        return Try.of(() -> {
            if (meta.percentiles == null) throw new IllegalStateException("The model has no percentiles");
            double p = result.probas.get(meta.classes.get(meta.classes.size() - 1).label);
            return (short) meta.percentiles.stream().filter(t -> t <= p).count();
        });
    }
}
