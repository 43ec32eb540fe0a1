package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.lambda.model.api.ExplanationsQuery;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PipelineMessage {
	
	public MemTable table;
	public List<MultiplePredictionQuery.Item> itemsToPredict = new ArrayList<>();
	public MultiplePredictionQuery.PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
	public QueryAPIKey apiKey;
	public Map<String, Integer> columnsSQLTypes = new HashMap<>(); 
	/**
	 * One entry per table row. Null means the row is predicted; otherwise the row is skipped and
	 * reported as ignored with this reason.
	 */
	public List<PredictionResponse.IgnoreReason> prePredictIgnoreReasons = new ArrayList<>();
	/**
	 * Null when the endpoint config is not a PredictionEndpointConfig.
	 */
	public ExplanationsQuery explanations;
	
}
