package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Base for prediction steps that hand rows to a Python process as column-oriented JSON and map the
 * answers back onto the original rows.
 */
public abstract class AbstractPythonPredictionStep implements PredictionStep{

	/**
	 * Regression items come before classification items; toResponse reads them in that order.
	 */
	public static class InternalPredictionResponse {
		public List<PredictionResponse.RegressionResponseItem> regression = new ArrayList<>();
		public List<PredictionResponse.ClassificationResponseItem> classification = new ArrayList<>();
		public long execTimeUS;
		public Long explanationsTimeUS;
	}
	
	public static class PreparedRecords {
		public JsonObject obj;
		public int serialized;
		public String usedAPIKey;
	}	
	
	/**
	 * Every column's array holds only the non-ignored rows. The serialized count is columns times
	 * kept rows, e.g. 3 columns and 4 rows with 1 ignored gives 9.
	 */
	protected PreparedRecords toRecords(PipelineMessage message, Map<String, SchemaColumn> schemaMap) {		
		PreparedRecords out = new PreparedRecords();
	
		
		JsonObject obj = new JsonObject();
		JsonObject columns = new JsonObject();
		
		int serializedCells = 0;
		
		for (MemColumn memCol : message.table.columnsList) {
			JsonArray arr = new JsonArray();
			
			int rowIdx = 0;
			for (MemRow row : message.table.rows) {
				// prePredictIgnoreReasons must have an entry for every table row, or this lookup
				// throws.
				if (message.prePredictIgnoreReasons.get(rowIdx) != null) {
					logger.info("Not serializing row " + rowIdx);
					rowIdx++;
					continue;
				}
				
				SchemaColumn sc = (schemaMap == null) ? null : schemaMap.get(memCol.getName());
				String v = row.get(memCol);				
				
				if (v == null) {
					// The Boolean cast selects the add overload that stores a JSON null.
					arr.add((Boolean) null);
				} else if (StringUtils.isNotBlank(v) && sc != null && sc.getType().isFloatingPoint()) {
					// Values in floating-point columns are re-emitted via Double.toString;
					// unparseable ones become null, and blank ones stay strings.
					Double d = DKUDoubles.tryParse(v);
					if (d == null) {
						arr.add((Boolean) null);
					} else {
						arr.add(new JsonPrimitive(d.toString()));
					}
				} else {
					arr.add(new JsonPrimitive(v));
				}
				serializedCells++;
				
				rowIdx++;
			}
			
			columns.add(memCol.getName(), arr);
		}
		
		obj.add("records", columns);
		if (message.explanations != null) {
			obj.add("explanations", JSON.toJsonObject(message.explanations));
		}
		
		
		out.obj = obj;
		out.serialized = serializedCells;
		
		if (message.apiKey != null) {
			out.usedAPIKey = message.apiKey.key;			
		}	
		
		return out;
	}

	/**
	 * Needs exactly one regression or classification item per non-ignored row, in row order.
	 * Ignored rows get a placeholder, so results stay aligned with the input rows.
	 */
	protected PredictionResponse toResponse(PipelineMessage message, InternalPredictionResponse iret) {
		PredictionResponse ret = new PredictionResponse();
		List<PredictionResponse.PredictionResponseItem> resultItems = new ArrayList<>();
		resultItems.addAll(iret.regression);
		resultItems.addAll(iret.classification);

		int idxInResultItems = 0;
		for (int i = 0; i < message.prePredictIgnoreReasons.size(); i++) {
			if (message.prePredictIgnoreReasons.get(i) != null) {
				PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
				item.ignored = true;
				item.ignoreReason = message.prePredictIgnoreReasons.get(i);
				ret.results.add(item);
			} else {
				ret.results.add(resultItems.get(idxInResultItems));
				idxInResultItems++;
			}
		}

		// May be null when no explanations were computed.
		ret.timing.predictionExplain = iret.explanationsTimeUS;
		ret.timing.predictionPredict = iret.execTimeUS;
		return ret;
	}

	
	
	private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
