// Stand-in for the platform's classification scorer that outputs only the predicted class.
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.util.RawObservation;

public class NonProbabilisticClassificationPipeline extends ClassificationPipeline {
    public NonProbabilisticClassificationPipeline(Build.DssPipelineMeta meta) {
        super(meta);
    }

    public Try<String> predict(RawObservation obs) {
        return Try.of(() -> score(obs).getPrediction());
    }
}
