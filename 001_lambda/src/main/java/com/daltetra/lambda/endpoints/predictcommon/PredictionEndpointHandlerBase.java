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
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.endpoints.pool.PoolCallbacks;
import com.daltetra.lambda.model.api.ExplanationsQuery;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.services.ServiceManager;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class PredictionEndpointHandlerBase<C extends LambdaEndpointConfig, P extends PoolablePipelineWithEnrich> extends
		LambdaEndpointHandler<C> implements PoolCallbacks<P> {

	@Autowired
	private AuditTrailService auditTrailService;
	@Autowired
	protected LambdaContext lmContext;

	protected String loggerSuffix;
	protected PipelinePool<P> pool;
	protected Meter requestsMeter;
	protected Meter successRequestMeter;
	protected Timer enrichTimer;
	protected Timer predictTimer;
	protected Timer totalTimer;
	protected boolean demoMode;
	protected boolean destroying = false;

	public PredictionEndpointHandlerBase(C config) {
		super(config);
	}

	/**
	 * Order matters: the base fields, metrics and pool object exist before _init runs, and
	 * pool.init() comes last.
	 */
	@Override
	public final void init(ServiceGenContext context) throws Exception {
		super.init(context);
		assert this.lmContext != null;
		pool = new PipelinePool<P>(this, context.getServiceId(), config.id, serverEndpointConfig.pool);
		demoMode = this.lmContext.isDemoMode();
		loggerSuffix = " (" + context.getServiceId() + "/" + config.id + ")";

		requestsMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests");
		successRequestMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "successRequests");

		enrichTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "enrich");
		predictTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "predict");
		totalTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "totalProcessing");

		_init(context);

		pool.init();
	}

	protected void _init(ServiceGenContext context) throws Exception {
	}

	@Override
	public synchronized void destroy() {
		logger.info("Destroy endpoint" + loggerSuffix);
		pool.destroy();
	}

	@Override
	abstract public P instantiatePipeline() throws Exception;

	
	protected abstract EnrichedPredictionResponse predict(long startTime, PipelineMessage message) throws Exception;

	/**
	 * Counts every query to this handler instance, including outside demo mode.
	 */
	private AtomicInteger totalNbQueries = new AtomicInteger();

	public static class EnrichedPredictionResponse {
		public PredictionResponse response;
		public JsonObject globalAdditionalAuditElements = new JsonObject();
	}

	private PredictionResponse predictAndLog(long startTime, ServiceManager.RefcountedEndpoint re, PipelineMessage message)
			throws Exception {

		// Demo mode only allows a small number of queries
		if (totalNbQueries.incrementAndGet() > 20 && demoMode) {
			throw new SecurityException("Your license does not cover usage of the API node. Please contact Daltetra");
		}

		EnrichedPredictionResponse eresp;
		// The total timer covers only predict(), not audit logging.
		try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(totalTimer)) {
			eresp = predict(startTime, message);
		}
		PredictionResponse resp = eresp.response;

		resp.apiContext = newContext();
		
		LambdaServerConfig.AuditLog al = this.lmContext.getAuditConfig();
		
		// Emits one audit event per result, pairing result i with item i.
		if (al.logQueries) {
			try {
				assert resp.results.size() == message.prePredictIgnoreReasons.size();
				for (int i = 0; i < resp.results.size(); i++) {
					MultiplePredictionQuery.Item item = message.itemsToPredict.get(i);
					PredictionResponse.PredictionResponseItem result = resp.results.get(i);
	
					AuditTrailService.EmittableAuditObj geo = auditTrailService.emittable("apinode-query", re.getActiveMapping().auditRoutingKey)
							.with("msgType", "prediction-query")
							.with("apinodeQueryType", "prediction")
							.with("serviceId", context.getServiceId())
							.with("endpointId", config.id)
							.with("serviceGenerationId", context.getGenerationId())
							.with("batchSize", "" + resp.results.size())
							.with("batchIdx", "" + i)
							.with("timing",  (JsonObject)JSON.parse(JSON.json(resp.timing), JsonObject.class))
							.with("apiContext", (JsonObject)JSON.parse(JSON.json(resp.apiContext), JsonObject.class))
							.with("userContext", item.context);
	
										
					if (al.logInputs) {
						geo.with("features", item.features);
					}
					
					geo
						.withAll(eresp.globalAdditionalAuditElements)
						.withAll(result.additionalAuditElements)
						.withAll(re.getActiveMapping().auditMetadata);
					
					if (al.logOutputs) {
						geo.with("result", (JsonObject)JSON.parse(JSON.json(result), JsonObject.class));
					}
	
						
					logger.info("Emit" + JSON.json(geo.get()));
					geo.emit();
					
				}
			} catch (Exception e) {
				logger.warn("failed to log queries", e);
			}
		}

		return resp;
	}

	/**
	 * Wraps the single query as a one-item batch so both entry points share predictAndLog.
	 */
	public PredictionResponse predict(long startTimeN, ServiceManager.RefcountedEndpoint re, SinglePredictionQuery query,
			QueryAPIKey apiKey) throws Exception {

		MemTable table = tableFromItems(Lists.newArrayList(query));

		PipelineMessage message = new PipelineMessage();
		message.apiKey = apiKey;
		message.itemsToPredict.add(query);
		message.table = table;
		message.explanations = getExplanationsParams(query.explanations);
		message.pyPredictionAdvancedOptions = query.pyPredictionAdvancedOptions;

		// Starts every table row as not ignored; later steps may set reasons. The list is sized by
		// table rows, which toRecords and toResponse index by.
		for (int i = 0; i < table.rows.size(); i++) {
			message.prePredictIgnoreReasons.add(null);
		}

		return predictAndLog(startTimeN, re, message);
	}

	public PredictionResponse predict(long startTimeN, ServiceManager.RefcountedEndpoint re, MultiplePredictionQuery query,
			QueryAPIKey apiKey) throws Exception {

		MemTable table = tableFromItems(query.items);

		PipelineMessage message = new PipelineMessage();
		message.apiKey = apiKey;
		message.itemsToPredict.addAll(query.items);
		message.table = table;
		message.explanations = getExplanationsParams(query.explanations);
		message.pyPredictionAdvancedOptions = query.pyPredictionAdvancedOptions;

		for (int i = 0; i < table.rows.size(); i++) {
			message.prePredictIgnoreReasons.add(null);
		}

		return predictAndLog(startTimeN, re, message);
	}

	/**
	 * For prediction configs this always returns a non-null query, even when explanations are off.
	 * Values from the request win, and config defaults fill only missing fields. The request's own
	 * object may be modified in place.
	 */
	private ExplanationsQuery getExplanationsParams(ExplanationsQuery explanationsQuery) {
		if (config instanceof PredictionEndpointConfig) {
			PredictionEndpointConfig predictionEndpointConfig = (PredictionEndpointConfig) config;
			ExplanationsQuery resolvedQuery = explanationsQuery != null ? explanationsQuery : new ExplanationsQuery();
			// Only an explicit request for explanations is rejected under Java scoring; the config
			// default alone does not trigger this.
			if (predictionEndpointConfig.useJava && Boolean.TRUE.equals(resolvedQuery.enabled)) {
				throw new IllegalArgumentException("Explanations are not compatible with java scoring");
			}
			if (predictionEndpointConfig.outputExplanations || Boolean.TRUE.equals(resolvedQuery.enabled)) {
				// An explicit false from the request is kept even when the config enables
				// explanations.
				if (null == resolvedQuery.enabled) {
					resolvedQuery.enabled = true;
				}
				if (null == resolvedQuery.method) {
					resolvedQuery.method = predictionEndpointConfig.individualExplanationParams.method;
				}
				if (null == resolvedQuery.nExplanations) {
					resolvedQuery.nExplanations = predictionEndpointConfig.individualExplanationParams.nbExplanations;
				}
				if (null == resolvedQuery.nMonteCarloSteps) {
					resolvedQuery.nMonteCarloSteps = predictionEndpointConfig.individualExplanationParams.shapleyBackgroundSize;
				}
			}
			return resolvedQuery;
		} else {
			return null;
		}
	}

	private MemTable tableFromItems(List<MultiplePredictionQuery.Item> queryItems) {
		MemTable table = new MemTable();
		for (MultiplePredictionQuery.Item item : queryItems) {
			table.addRowFromJsonObject(item.features);
		}

		table.addDumbRowsIfEmpty();

		return table;
	}

	/**
	 * Returns null when neither flag is set. Otherwise there is one entry per item, null for
	 * ignored items, read from the table as it stands when called, with row i matching item i.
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
	 * postEnrich must come from collectPostEnrichDataIfNeeded with the same flags. It may be null
	 * only when both flags are false, which returns early.
	 */
	protected void enrichPredictionResponseWithPostEnrichData(PredictionResponse resp, List<JsonObject> postEnrich, boolean auditIt,
			boolean returnIt) {
		if (!returnIt && !auditIt) {
			return;
		}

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
