/*
 * Serves an R function endpoint with the same lifecycle as the Python one: init builds the pool
 * and per-endpoint metrics, and each run borrows a pipeline, sends one request over its link and
 * converts the reply. The request uses the Python kernel's request shape, and the reply is read as
 * the R kernel's response. Any reply that is not ok is treated as a failure that destroys the
 * pipeline; isRespCustom is not copied into the result.
 */
package com.daltetra.lambda.endpoints.rfunction;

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
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionKernel;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;
import com.google.gson.JsonObject;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

public class RFunctionEndpointHandler
    extends FunctionEndpointHandlerBase<RFunctionEndpointConfig, RFunctionPipeline> {
  @Autowired protected LambdaContext lmContext;
  @Autowired PasswordEncryptionService passwordEncryptionService;

  protected PipelinePool<RFunctionPipeline> pool;
  protected Meter requestsMeter;
  protected Meter successRequestMeter;
  protected Timer totalTimer;

  public RFunctionEndpointHandler(RFunctionEndpointConfig ec) {
    super(ec);
    // Fills lmContext and passwordEncryptionService, which init and run need.
    SpringUtils.getInstance().autowire(this);
  }

  @Override
  public final void init(ServiceGenContext context) throws Exception {
    // Must come first: it sets this.context and serverEndpointConfig, which the pool and
    // instantiatePipeline read below.
    super.init(context);
    assert this.lmContext != null;
    this.pool =
        new PipelinePool<>(
            this, context.getServiceId(), this.config.id, this.serverEndpointConfig.pool);
    this.requestsMeter =
        APINodeMetrics.endpointMeter(context.getServiceId(), this.config.id, "requests");
    this.successRequestMeter =
        APINodeMetrics.endpointMeter(context.getServiceId(), this.config.id, "successRequests");
    this.totalTimer =
        APINodeMetrics.endpointTimer(context.getServiceId(), this.config.id, "totalProcessing");

    this.pool.init();
  }

  @Override
  public RFunctionPipeline instantiatePipeline() throws Exception {
    // Builds one pipeline from this endpoint's config and the service context.
    return new RFunctionPipeline(this.config, this.context);
  }

  @Override
  public synchronized void destroy() {
    // Synchronized, so concurrent destroy calls reach pool.destroy one at a time.
    logger.info("Destroy endpoint");
    pool.destroy();
  }

  @Override
  public FunctionResponse run(
      JsonObject parameters, QueryAPIKey usedAPIKey, @NonNull RequestMetadata requestMetadata)
      throws Exception {
    final FunctionResponse resp = new FunctionResponse();

    // Counted before acquiring, so the total includes calls that never reach a kernel.
    requestsMeter.mark();

    final long beforeAcquire = System.nanoTime();
    final RFunctionPipeline pipeline = pool.acquire();
    final long afterAcquire = System.nanoTime();

    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(totalTimer)) {
      // Reuses the Python kernel's request fields: params, metadata and the optional decrypted
      // key.
      PyFunctionKernel.FunctionRequest kernelReq = new PyFunctionKernel.FunctionRequest();
      kernelReq.params = parameters;
      kernelReq.httpRequestMetadata = JSON.toJsonObject(requestMetadata);
      if (usedAPIKey != null) {
        kernelReq.usedAPIKey = passwordEncryptionService.ensureDecryptedWithConfigKey(usedAPIKey.key);
      }

      String kernelId = pipeline.getKernel().getId();
      logger.debugV("Sending request %s to kernel %s", parameters, kernelId);
      // Waits for the kernel's reply and maps it onto RFunctionKernel.FunctionResponse.
      RFunctionKernel.FunctionResponse kernelRet =
          pipeline
              .getLink()
              .execute(kernelReq, RFunctionKernel.FunctionResponse.class, "Failed to run function");
      logger.debugV("Got response to request %s from kernel %s", parameters, kernelId);

      final long afterExecute = System.nanoTime();
      if (logger.isTraceEnabled()) {
        logger.traceV("Kernel returned %s", JSON.log(kernelRet));
      }
      // There is no non-fatal path here; the catch-all below destroys the pipeline.
      if (!kernelRet.ok) {
        throw new Exception(kernelRet.reason);
      }
      successRequestMeter.mark();
      // A null or JSON-null result is reported as an empty response instead.
      if (kernelRet.resp != null && !kernelRet.resp.isJsonNull()) {
        resp.response = kernelRet.resp;
      } else {
        resp.responseIsEmpty = true;
      }
      // Microseconds: wait is the time spent acquiring, execution runs from acquisition to reply,
      // and functionInternal is the kernel's own measure.
      resp.timing.wait = (afterAcquire - beforeAcquire) / 1000;
      resp.timing.execution = (afterExecute - afterAcquire) / 1000;
      resp.timing.functionInternal = kernelRet.execTimeUS;

      // The pipeline returns to the pool only on this success path.
      pool.release(pipeline);
      return resp;
    } catch (final SocketBlockLinkKernelException e) {
      // Reads the log tail before the pipeline and its kernel are discarded.
      e.withLogTail(pipeline.getKernel());
      pool.destroyOnError(pipeline);
      throw e;
    } catch (final Throwable t) {
      // Rethrows unchanged after discarding the pipeline, so callers see the original error.
      pool.destroyOnError(pipeline);
      throw t;
    }
  }

  private static final DKULogger logger = DKULogger.getLogger("dku.lambda.endpoints.rfunction");
}
