/*
 * Mutable carrier for one prediction or forecast request on its way from the endpoint handler
 * through the prediction steps. It holds the input table, the original items, the advanced
 * options, the API key, the request metadata, the resolved explanation settings and the per-row
 * ignore reasons.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.lambda.controllers.RequestMetadata;
import com.daltetra.lambda.model.api.ExplanationsQuery;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class PipelineMessage {
    public MemTable table;

    // The items of the prediction query.
    public List<MultiplePredictionQuery.Item> itemsToPredict = new ArrayList<>();
    // Same for forecasting
    public List<JsonObject> itemsToForecast = new ArrayList<>();
    public MultiplePredictionQuery.PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
    public QueryAPIKey apiKey;
    public @Nullable RequestMetadata httpRequestMetadata;

    public Map<String, Integer> columnsSQLTypes = new HashMap<>();

    /**
     * One entry per table row; null means the row is scored. Rows with a non-null entry are left
     * out of serialization and come back as ignored result items.
     */
    public List<PredictionResponse.IgnoreReason> prePredictIgnoreReasons = new ArrayList<>();

    /**
     * Stays null for forecasts, and when the endpoint config is not a PredictionEndpointConfig.
     */
    public ExplanationsQuery explanations;
}
