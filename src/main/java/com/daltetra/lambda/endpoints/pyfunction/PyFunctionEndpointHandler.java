/*
 * Serves a Python function endpoint: each call borrows a pipeline from a pool and sends the
 * parameters, the HTTP request metadata and the decrypted API key to that pipeline's kernel. The
 * kernel's reply becomes a FunctionResponse with timings in microseconds. init must run before
 * run, because it creates the pool, the per-endpoint meters and the timer. A pipeline goes back to
 * the pool after success or after a DkuCustomApiException raised by the user's code; on any other
 * failure it is destroyed.
 */
package com.daltetra.lambda.endpoints.pyfunction;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.controllers.RequestMetadata;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.server.NonFatalCustomApiException;
import com.google.gson.JsonObject;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

public class PyFunctionEndpointHandler extends FunctionEndpointHandlerBase<PyFunctionEndpointConfig, PyFunctionPipeline> {
    @Autowired protected LambdaContext lmContext;
    @Autowired PasswordEncryptionService passwordEncryptionService;

    protected PipelinePool<PyFunctionPipeline> pool;
    protected Meter requestsMeter;
    protected Meter successRequestMeter;
    protected Timer totalTimer;

    public PyFunctionEndpointHandler(PyFunctionEndpointConfig ec) {
        super(ec);
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public final void init(ServiceGenContext context) throws Exception {
        super.init(context);
        assert this.lmContext != null;
        // Pool settings come from serverEndpointConfig.pool, and the pool gets this handler as its
        // owner; pool.init runs last, once the meters and timer exist.
        this.pool = new PipelinePool<>(this, context.getServiceId(), this.config.id,  this.serverEndpointConfig.pool);
        // Metric names are scoped by service id and endpoint id: "requests" counts every call,
        // while "successRequests" counts only calls whose kernel replied ok.
        this.requestsMeter = APINodeMetrics.endpointMeter(context.getServiceId(), this.config.id, "requests");
        this.successRequestMeter = APINodeMetrics.endpointMeter(context.getServiceId(), this.config.id, "successRequests");
        this.totalTimer = APINodeMetrics.endpointTimer(context.getServiceId(), this.config.id, "totalProcessing");

        this.pool.init();
    }

    @Override
    public PyFunctionPipeline instantiatePipeline() throws Exception {
        // Reads this.context, which super.init sets, so no pipeline can be built before init.
        return new PyFunctionPipeline(this.config, this.context);
    }

    @Override
    public synchronized void destroy() {
        logger.info("Destroy endpoint");
        pool.destroy();
    }

    @Override
    public FunctionResponse run(JsonObject parameters, QueryAPIKey usedAPIKey, @NonNull RequestMetadata requestMetadata) throws Exception {
        FunctionResponse resp = new FunctionResponse();

        // Marked before acquiring, so calls that fail while waiting for a pipeline are still
        // counted.
        requestsMeter.mark();

        long beforeAcquire = System.nanoTime();
        final PyFunctionPipeline pipeline = pool.acquire();
        long afterAcquire = System.nanoTime();

        // The timer covers the kernel exchange only, not the wait for a pipeline.
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(totalTimer)) {
            PyFunctionKernel.FunctionRequest kernelReq = new PyFunctionKernel.FunctionRequest();
            kernelReq.params = parameters;
            kernelReq.httpRequestMetadata = JSON.toJsonObject(requestMetadata);
            if (usedAPIKey != null) {
                // Sent only when a key was used; otherwise the kernel gets a null key.
                kernelReq.usedAPIKey = passwordEncryptionService.ensureDecryptedWithConfigKey(usedAPIKey.key);
            }

            String kernelId = pipeline.getKernel().getId();
            logger.debugV("Sending request %s to kernel %s", parameters, kernelId);
            // Blocks until the kernel answers and maps the reply onto the kernel response shape;
            // the message labels any link failure.
            PyFunctionKernel.FunctionResponse kernelRet = pipeline.getLink().execute(kernelReq, PyFunctionKernel.FunctionResponse.class, "Failed to run function");
            logger.debugV("Got response to request %s from kernel %s", parameters, kernelId);

            long afterExecute = System.nanoTime();
            if (logger.isTraceEnabled()) {
                logger.traceV("Kernel returned %s", JSON.log(kernelRet));
            }
            if (!kernelRet.ok) {
                if (kernelRet.error != null) {
                    String errorClassName = kernelRet.error.getPythonExceptionClassName();

                    // Only this Python exception class is non-fatal; every other failed reply,
                    // with or without an error, becomes a plain Exception carrying reason.
                    if ("DkuCustomApiException".equals(errorClassName)) {
                        throw new NonFatalCustomApiException(kernelRet.error);
                    }
                }
                throw new Exception(kernelRet.reason);
            }
            successRequestMeter.mark();
            // A missing or JSON-null result sets responseIsEmpty and leaves response unset.
            if (kernelRet.resp != null && !kernelRet.resp.isJsonNull()) {
                resp.response = kernelRet.resp;
            } else {
                resp.responseIsEmpty = true;
            }
            resp.isRespCustom = kernelRet.isRespCustom;
            // Nanoseconds divided by 1000 give microseconds: acquiring between 1,000,000 and
            // 3,500,000 ns gives wait 2500. Execution starts at afterAcquire, so it also includes
            // building the request and decrypting the key.
            resp.timing.wait = (afterAcquire - beforeAcquire)/1000;
            resp.timing.execution = (afterExecute - afterAcquire)/1000;
            resp.timing.functionInternal = kernelRet.execTimeUS;

            // This is the only success-path release; every exception exit is handled by the catch
            // blocks below.
            pool.release(pipeline);
            return resp;
        } catch(NonFatalCustomApiException e) {
            // Not an exceptional case, the kernel is still valid
            pool.release(pipeline);
            throw e;
        } catch(SocketBlockLinkKernelException e) {
            // Attaches the kernel's log tail while the pipeline still exists, before
            // destroyOnError discards it.
            e.withLogTail(pipeline.getKernel());
            pool.destroyOnError(pipeline);
            throw e;
        } catch (Throwable t) {
            // Covers failed replies and any other error, so a kernel in an unknown state is not
            // handed to another call.
            pool.destroyOnError(pipeline);
            throw t;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.endpoints.pyfunction");
}
