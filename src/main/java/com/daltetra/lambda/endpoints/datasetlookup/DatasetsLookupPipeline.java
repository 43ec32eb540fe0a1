package com.daltetra.lambda.endpoints.datasetlookup;

import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;

/** A lookup endpoint's pooled pipeline: only the enrich steps, one per lookup. */
public class DatasetsLookupPipeline extends PoolablePipelineWithEnrich {
}
