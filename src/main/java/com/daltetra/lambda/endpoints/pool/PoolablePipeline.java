package com.daltetra.lambda.endpoints.pool;

/**
 * A pipeline held by a PipelinePool; destroy() releases its resources (kernels, connections).
 */
public interface PoolablePipeline {
    void destroy();
}
