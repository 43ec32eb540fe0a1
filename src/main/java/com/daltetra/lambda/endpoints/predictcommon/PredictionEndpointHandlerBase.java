/*
 * Shared base for prediction endpoints. init creates the pipeline pool, the metrics and the logger
 * suffix, calls the subclass hook _init, and then initializes the pool. The public predict and
 * forecast entry points turn request items into a MemTable, wrap it in a PipelineMessage with a
 * null ignore reason for every row, and pass it to predictAndLog. predictAndLog applies demo-mode
 * throttling, runs the subclass predict under totalTimer, and emits one audit event per result, or
 * a single event on failure. Helpers resolve explanation settings against the endpoint config and
 * copy post-enrichment table values into results and audit elements.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.controllers.RequestMetadata;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.endpoints.pool.PoolCallbacks;
import com.daltetra.lambda.model.api.ExplanationsQuery;
import com.daltetra.lambda.model.api.ForecastQuery;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.services.ServiceManager;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public abstract class PredictionEndpointHandlerBase<C extends LambdaEndpointConfig, P extends PoolablePipelineWithEnrich> extends LambdaEndpointHandler<C> implements PoolCallbacks<P> {
    protected String loggerSuffix;

    protected PipelinePool<P> pool;
    protected Meter requestsMeter, successRequestMeter;
    protected Timer enrichTimer;
    protected Timer predictTimer, totalTimer;

    protected boolean demoMode;

    protected boolean destroying = false;

    public PredictionEndpointHandlerBase(C config) {
        super(config);
    }

    @Override
    public final void init(ServiceGenContext context) throws Exception {
        // super.init runs first, and the assert then requires lmContext to be set, because the
        // demo-mode flag is read from it.
        super.init(context);
        assert (lmContext != null);
        pool = new PipelinePool<P>(this, context.getServiceId(), config.id, serverEndpointConfig.pool);
        demoMode = lmContext.isDemoMode();

        loggerSuffix = " (" + context.getServiceId() + "/" + config.id + ")";

        requestsMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests");
        successRequestMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "successRequests");
        enrichTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "enrich");
        predictTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "predict");
        totalTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "totalProcessing");
        // _init runs after the metrics exist but before pool.init, so anything a subclass prepares
        // there is in place before the pool is initialized.
        _init(context);

        pool.init();
    }

    protected void _init(ServiceGenContext context) throws Exception {}

    @Override
    public synchronized void destroy() {
        logger.info("Destroy endpoint" + loggerSuffix);
        pool.destroy();
    }

    @Override
    public abstract P instantiatePipeline() throws Exception;

    protected abstract EnrichedPredictionResponse predict(long startTime, PipelineMessage message) throws Exception;

    /**
     * Counts every query over the handler's lifetime, including rejected ones, and is never reset.
     */
    private AtomicInteger totalNbQueries = new AtomicInteger();

    public static class EnrichedPredictionResponse {
        public PredictionResponse response;
        public JsonObject globalAdditionalAuditElements = new JsonObject();
    }

    private PredictionResponse predictAndLog(long startTime, ServiceManager.RefcountedEndpoint re, PipelineMessage message, boolean isForecast) throws Exception {
        //throttle request volume for demoMode
        if(totalNbQueries.incrementAndGet() > 20 && demoMode) {
            throw new SecurityException("Your license does not cover usage of the API node. Please contact Daltetra");
        }

        EnrichedPredictionResponse eresp = null;
        ResponseElements.Context apiContext = newContext();

        // totalTimer covers the subclass predict and the per-result auditing loop.
        try (DSSMetrics.TimeCtx timeCtx = DSSMetrics.timeCtx(totalTimer)) {
            eresp = predict(startTime, message);

            PredictionResponse resp = eresp.response;
            resp.apiContext = apiContext;
            // Result i is paired with itemsToPredict.get(i), so a prediction response must hold
            // one result per item, in order, ignored ones included. For forecasts, input and item
            // stay null.
            for (int i = 0; i < resp.results.size(); i++) {
                PredictionResponse.PredictionResponseItem result = resp.results.get(i);
                JsonObject input = null;
                MultiplePredictionQuery.Item item = null;
                if (!isForecast) {
                    item = message.itemsToPredict.get(i);
                    input = item.features;
                }
                audit(re, eresp, input, result, i, item, apiContext, null);
            }
            return resp;
        } catch (Exception exc) {
            // A failure yields a single audit event with no result and index 0, and the exception
            // is then rethrown unchanged.
            audit(re, null, null, null, 0, null, apiContext, exc);
            throw exc;
        }
    }


    /**
     * Any exception raised while building or emitting the event is logged and swallowed, so a
     * failed audit never fails the query. If no event is returned, nothing is emitted.
     */
    private void audit(ServiceManager.RefcountedEndpoint re, EnrichedPredictionResponse resp, JsonObject input, PredictionResponse.PredictionResponseItem itemResp, int idx, MultiplePredictionQuery.Item item, ResponseElements.Context apiContext, Exception error) {
        try {
            PredictionResponse.PredictionResponseTiming timing = (resp == null || resp.response == null) ? null : resp.response.timing;

            Consumer<AuditTrailService.EmittableAuditObj> output = (event) -> {
                if (itemResp != null) {
                    event.with("result", JSON.toJsonObject(itemResp));
                }
            };
            Optional<AuditTrailService.EmittableAuditObj> optionalAuditEvent = createEvent(re, input, output, error, timing, apiContext);

            if (optionalAuditEvent.isPresent()) {
                AuditTrailService.EmittableAuditObj auditEvent = optionalAuditEvent.get();
                // batchSize and batchIdx are sent as strings. Global elements are added before the
                // per-item ones, so same-named per-item additionalAuditElements are applied last.
                if (resp != null && resp.response != null) {
                    auditEvent.with("batchSize", "" + resp.response.results.size());
                }
                if (resp != null) {
                    auditEvent.with("batchIdx", "" + idx)
                        .withAll(resp.globalAdditionalAuditElements);
                }
                if (item != null) {
                    auditEvent.with("userContext", item.context);
                }
                if (itemResp != null) {
                    auditEvent.withAll(itemResp.additionalAuditElements);
                }
                auditEvent.emit();
            }
        } catch (Exception e) {
            logger.warn("failed to log queries", e);
        }
    }

    @Override
    protected String getMessageType() {
        return "prediction-query";
    }

    @Override
    protected String getQueryType() {
        return "prediction";
    }

    @Override
    protected String getInputPropertyName() {
        return "features";
    }

    /**
     * Do a prediction
     */
    public PredictionResponse predict(long startTimeN, ServiceManager.RefcountedEndpoint re, SinglePredictionQuery query, QueryAPIKey apiKey, @Nullable RequestMetadata requestMetadata) throws Exception {
        // A single query goes through the same table path as a one-item batch, so it yields
        // exactly one result.
        MemTable table = tableFromItems(Lists.newArrayList(query));

        PipelineMessage message = new PipelineMessage();
        message.apiKey = apiKey;
        message.httpRequestMetadata = requestMetadata;
        message.itemsToPredict.add(query);
        message.table = table;
        message.explanations = getExplanationsParams(query.explanations);
        message.pyPredictionAdvancedOptions = query.pyPredictionAdvancedOptions;

        // Every row starts as to-be-scored; entries are null until later code sets an ignore
        // reason.
        for (int i = 0; i < table.rows.size(); i++) {
            message.prePredictIgnoreReasons.add(null);
        }
        return predictAndLog(startTimeN, re, message, false);
    }

    public PredictionResponse predict(long startTimeN, ServiceManager.RefcountedEndpoint re, MultiplePredictionQuery query, QueryAPIKey apiKey, @Nullable RequestMetadata requestMetadata) throws Exception {
        MemTable table = tableFromItems(query.items);

        PipelineMessage message = new PipelineMessage();
        message.apiKey = apiKey;
        message.httpRequestMetadata = requestMetadata;
        message.itemsToPredict.addAll(query.items);
        message.table = table;
        message.explanations = getExplanationsParams(query.explanations);
        message.pyPredictionAdvancedOptions = query.pyPredictionAdvancedOptions;

        for (int i = 0; i < table.rows.size(); i++) {
            message.prePredictIgnoreReasons.add(null);
        }
        return predictAndLog(startTimeN, re, message, false);
    }

    /**
     * Forecasts carry no request metadata and no explanation settings, so both stay null on the
     * message.
     */
    public PredictionResponse forecast(long startTimeN, ServiceManager.RefcountedEndpoint re, ForecastQuery query, QueryAPIKey apiKey) throws Exception {
        MemTable table = tableFromItemsToForecast(query.items);
        PipelineMessage message = new PipelineMessage();
        message.apiKey = apiKey;

        message.itemsToForecast.addAll(query.items);
        message.table = table;
        message.pyPredictionAdvancedOptions = query.pyPredictionAdvancedOptions;

        for (int i = 0; i < table.rows.size(); i++) {
            message.prePredictIgnoreReasons.add(null);
        }
        return predictAndLog(startTimeN, re, message, true);
    }


    /**
     * Returns null for configs other than PredictionEndpointConfig. Settings in the request take
     * priority, and missing fields are filled from the endpoint config.
     */
    private ExplanationsQuery getExplanationsParams(ExplanationsQuery explanationsQuery) {
        if (this.config instanceof PredictionEndpointConfig) {
            PredictionEndpointConfig predictionEndpointConfig = (PredictionEndpointConfig) this.config;
            // prioritize the query from the request
            ExplanationsQuery resolvedQuery = explanationsQuery != null ? explanationsQuery : new ExplanationsQuery();
            // Rejects explanations only when the request explicitly enables them on a Java-scoring
            // endpoint.
            if (predictionEndpointConfig.useJava && Boolean.TRUE.equals(resolvedQuery.enabled)) {
                throw new IllegalArgumentException("Explanations are not compatible with java scoring");
            }
            // Example: outputExplanations is true and the request sends nothing, so enabled
            // becomes true and method, count and Monte Carlo steps come from the config. If the
            // request sends enabled=false, it stays false while the other fields are still
            // defaulted. If both are off, the query is returned unchanged.
            if (predictionEndpointConfig.outputExplanations || Boolean.TRUE.equals(resolvedQuery.enabled)) {
                // if the endpoint/platform param is not provided by the request,
                // use the param from endpoint settings or the code env default
                if (resolvedQuery.enabled == null) {
                    resolvedQuery.enabled = true;
                }
                if (resolvedQuery.method == null) {
                    resolvedQuery.method = predictionEndpointConfig.individualExplanationParams.method;
                }
                if (resolvedQuery.nExplanations == null) {
                    resolvedQuery.nExplanations = predictionEndpointConfig.individualExplanationParams.nbExplanations;
                }
                if (resolvedQuery.nMonteCarloSteps == null) {
                    resolvedQuery.nMonteCarloSteps = predictionEndpointConfig.individualExplanationParams.shapleyBackgroundSize;
                }
            }
            return resolvedQuery;
        } else {
            return null;
        }
    }


    /**
     * Convert request items into a table
     */
    private MemTable tableFromItems(List<MultiplePredictionQuery.Item> queryItems) {
        MemTable table = new MemTable();

        for (MultiplePredictionQuery.Item item : queryItems) {
            table.addRowFromJsonObject(item.features);
        }

        table.addDumbRowsIfEmpty();

        return table;
    }

    private MemTable tableFromItemsToForecast(List<JsonObject> queryItems) {
        MemTable table = new MemTable();

        for (JsonObject item : queryItems) {
            table.addRowFromJsonObject(item);
        }

        table.addDumbRowsIfEmpty();

        return table;
    }

    /**
     * Convert raw data into output format
     */
    protected List<JsonObject> collectPostEnrichDataIfNeeded(PipelineMessage pm, boolean auditIt, boolean returnIt) {
        List<JsonObject> postEnrich = null;
        if (auditIt || returnIt) {
            postEnrich = new ArrayList<>();
            for (int i = 0; i < pm.itemsToPredict.size(); i++) {
                if (pm.prePredictIgnoreReasons.get(i) != null) {
                    postEnrich.add(null);
                } else {
                    JsonObject postEnrichI = new JsonObject();
                    Row r = pm.table.rows.get(i);
                    for (Column col : pm.table.columns()) {
                        postEnrichI.addProperty(col.getName(), r.get(col));
                    }
                    postEnrich.add(postEnrichI);
                }
            }
        }
        return postEnrich;
    }

    /**
     * Must be given the same flags used to collect postEnrich, because the list is null when both
     * flags are false. Sizes must match (the assert only checks this when assertions are enabled).
     * Ignored results receive a null postEnrich entry.
     */
    protected void enrichPredictionResponseWithPostEnrichData(PredictionResponse resp, List<JsonObject> postEnrich, boolean auditIt, boolean returnIt) {
        if (!returnIt && !auditIt) return;
        assert (resp.results.size() == postEnrich.size());
        for (int i = 0; i < resp.results.size(); i++) {
            if (returnIt) {
                resp.results.get(i).postEnrich = postEnrich.get(i);
            }
            if (auditIt) {
                resp.results.get(i).additionalAuditElements.add("postEnrich", postEnrich.get(i));
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.prediction.handler");
}
