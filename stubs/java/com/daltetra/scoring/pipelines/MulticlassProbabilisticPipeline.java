// Stand-in for the platform's multiclass probabilistic scorer.
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.builders.Build;

public class MulticlassProbabilisticPipeline extends ClassificationPipeline {
    public MulticlassProbabilisticPipeline(Build.DssPipelineMeta meta) {
        super(meta);
    }
}
