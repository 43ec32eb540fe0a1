// Stand-in for the platform's regression scorer: a linear model.
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.util.RawObservation;

public class RegressionPipeline {
    private final Build.DssPipelineMeta meta;

    public RegressionPipeline(Build.DssPipelineMeta meta) {
        this.meta = meta;
    }

    public Try<Double> predict(RawObservation obs) {
        return Try.of(() -> obs.linear(meta.intercept, meta.coefs));
    }
}
