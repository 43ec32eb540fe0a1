/*
 * Serves dataset lookup requests. Each query item becomes a row of an in-memory table, and a
 * pooled pipeline's SQL left-join enrichment steps add columns to it. Each row then becomes either
 * a typed JSON result or an ignored entry. Pipelines come from a pool created in init, so init
 * must run before any lookup, and destroy shuts that pool down. When the audit configuration asks
 * for it, one audit event is emitted per result, with inputs and outputs included as configured.
 */
package com.daltetra.lambda.endpoints.datasetlookup;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.EndpointUtils;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.endpoints.pool.PoolCallbacks;
import com.daltetra.lambda.endpoints.predict.SQLLeftJoinEnrichStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.LookupModel;
import com.daltetra.lambda.model.serverconfig.DatasetsLookupEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class DatasetsLookupEndpointHandler extends LambdaEndpointHandler<DatasetsLookupEndpointConfig> implements PoolCallbacks<DatasetsLookupPipeline>  {

    /** pool for DatasetsLookupPipeline */
    private PipelinePool<DatasetsLookupPipeline> pool;
    
    @Autowired
    protected LambdaContext lmContext;
    
    @Autowired
    private AuditTrailService auditTrailService;

    public DatasetsLookupEndpointHandler(DatasetsLookupEndpointConfig config) throws IOException {
        super(config);
        // Autowiring runs inside the constructor, so lmContext and auditTrailService are already
        // set when init and the lookup methods run.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public final void init(ServiceGenContext context) throws Exception {
        super.init(context);
        // The pool calls back into this handler's instantiatePipeline to create pipelines, using
        // the endpoint's pool settings.
        pool = new PipelinePool<DatasetsLookupPipeline>(this, context.getServiceId(), config.id, serverEndpointConfig.pool);
        pool.init();
    }

    @Override
    public synchronized void destroy() {
        logger.info("Destroy endpoint");
        pool.destroy();
    }

    @Override
    public DatasetsLookupPipeline instantiatePipeline() throws Exception {
        DatasetsLookupPipeline pipe = new DatasetsLookupPipeline();
        // The pipeline's SQL enrichment steps are built from the configured lookups, with the
        // context that was set by super.init.
        pipe.initEnrichMappings(config.lookups, context);
        return pipe;
    }

    private MemTable tableFromItems(List<LookupModel.Item> items) {
        MemTable table = new MemTable();
        for(LookupModel.Item item : items) {
            table.addRowFromJsonObject(item.data);
        }
        table.addDumbRowsIfEmpty();
        return table;
    }

    public LookupModel.LookupResult lookupSimple(LookupModel.SingleLookupQuery query, ServiceManager.RefcountedEndpoint re) throws Exception {
        List<LookupModel.Item> items = new ArrayList<>();
        items.add(query);
        MemTable table = tableFromItems(items);
        PipelineMessage message = new PipelineMessage();
        message.itemsToPredict.add(null);
        message.table = table;
        // Adds one null ignore reason per table row, so run can index prePredictIgnoreReasons by
        // row number; run treats a non-null entry as an ignored row.
        for(int i = 0; i < table.rows.size(); i++) {
            message.prePredictIgnoreReasons.add(null);
        }
        return run(message, items, re);
    }

    /**
     * Works like lookupSimple, but every item of the query becomes a row, in order, so that result
     * i lines up with query.items[i].
     */
    public LookupModel.LookupResult lookupMulti(LookupModel.MultipleLookupQuery query, ServiceManager.RefcountedEndpoint re) throws Exception {
        MemTable table = tableFromItems(query.items);
        PipelineMessage message = new PipelineMessage();
        message.itemsToPredict.add(null);
        message.table = table;
        for(int i = 0; i < table.rows.size(); i++) {
            message.prePredictIgnoreReasons.add(null);
        }
        return run(message, query.items, re);
    }

    private LookupModel.LookupResult run(PipelineMessage message, List<LookupModel.Item> lookupItems, ServiceManager.RefcountedEndpoint re) throws Exception {
        APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests").mark();
        // The pipeline is acquired before the process timer starts, so time spent waiting for it
        // is not counted. It is released in finally even when an enrichment step throws.
        DatasetsLookupPipeline pipeline = pool.acquire();
        try(DSSMetrics.TimeCtx tctx = APINodeMetrics.endpointTimeCtx(context.getServiceId(), config.id, "process")) {
            for(SQLLeftJoinEnrichStep se : pipeline.sqlEnrich) {
                se.process(message);
            }
            LookupModel.LookupResult lookupResult = new LookupModel.LookupResult();
            for(int i = 0; i < message.table.rows.size(); i++) {
                LookupModel.LookupResponseItem responseItem = new LookupModel.LookupResponseItem();
                // A row with an ignore reason gets no data, only the ignored flag and the reason.
                if(message.prePredictIgnoreReasons.get(i) != null) {
                    responseItem.ignored = true;
                    responseItem.ignoreReason = message.prePredictIgnoreReasons.get(i);
                }
                else {
                    responseItem.data = new JsonObject();
                    MemRow row = message.table.rows.get(i);
                    for(Column column: message.table.columns()) {
                        // The SQL type recorded for the column decides the JSON type. For example,
                        // "7" under INTEGER becomes the number 7 and under VARCHAR the string "7".
                        // A null or empty cell becomes JSON null through the String branch.
                        Object value = EndpointUtils.getSQLValue(row.get(column), message.columnsSQLTypes.get(column.getName()));
                        if (value instanceof Number) {
                            responseItem.data.addProperty(column.getName(), (Number) value);
                        } else if (value instanceof Boolean) {
                            responseItem.data.addProperty(column.getName(), (Boolean) value);
                        } else {
                            responseItem.data.addProperty(column.getName(), (String) value);
                        }
                    }
                }
                lookupResult.results.add(responseItem);
            }
            lookupResult.apiContext = newContext();

            LambdaServerConfig.AuditLog auditLog = lmContext.getAuditConfig();
            // logQueries controls all audit output; logInputs and logOutputs only decide whether
            // the item data and the result are added to each event.
            if(auditLog.logQueries) {
                try {
                    for (int i = 0; i < lookupResult.results.size(); i++) {
                        // Result i is paired with lookup item i for its user context and input.
                        // The API context is turned into JSON text and parsed back to get a
                        // JsonObject for the event.
                        AuditTrailService.EmittableAuditObj geo = auditTrailService.emittable("apinode-query",
                                re.getActiveMapping().auditRoutingKey)
                                .with("msgType"               , "dataset-lookup-query")
                                .with("apinodeQueryType"      , "dataset-lookup")
                                .with("serviceId"             , context.getServiceId())
                                .with("endpointId"            , config.id)
                                .with("serviceGenerationId"   , context.getGenerationId())
                                .with("apiContext"            , JSON.parse(JSON.json(lookupResult.apiContext), JsonObject.class))
                                .with("userContext"           , lookupItems.get(i).context)
                                .withAll(re.getActiveMapping().auditMetadata);
                        if (auditLog.logInputs)
                            geo.with("input", lookupItems.get(i).data);
                        if (auditLog.logOutputs)
                            geo.with("result", JSON.toJsonObject(lookupResult.results.get(i)));
                        geo.emit();
                    }
                } catch (Exception e) {
                    logger.warn("failed to log queries", e);
                }
            }
            return lookupResult;
        }
        finally {
            pool.release(pipeline);
        }
    }

    /**
     * These type strings are the same values run writes as msgType and apinodeQueryType in its
     * audit events.
     */
    @Override
    protected String getMessageType() {
        return "dataset-lookup-query";
    }

    @Override
    protected String getQueryType() {
        return "dataset-lookup";
    }

    private static Logger logger = Logger.getLogger("dku.lambda.custPredEPH");
}
