package com.daltetra.lambda.endpoints.pool;

/**
 * Builds the pipelines of a PipelinePool.
 */
public interface PoolCallbacks<P extends PoolablePipeline> {
    P instantiatePipeline() throws Exception;
}
