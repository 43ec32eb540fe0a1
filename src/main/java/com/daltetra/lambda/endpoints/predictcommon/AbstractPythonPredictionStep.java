/*
 * Converts a pipeline message into a column-oriented JSON payload for a Python-side prediction
 * step, and turns the per-kind result lists that step fills back into one ordered
 * PredictionResponse. toRecords leaves out rows that already carry an ignore reason, so the
 * payload holds only rows to score. toResponse puts placeholder items back in for those rows, and
 * relies on the concatenated result lists holding one item per non-ignored row, in row order.
 * PreparedRecords carries the payload together with the decrypted API key and the request
 * metadata.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.security.PasswordEncryptionService;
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
import org.jspecify.annotations.Nullable;

public abstract class AbstractPythonPredictionStep implements PredictionStep {
    /**
     * Accumulator filled by a subclass. toResponse concatenates the non-forecasting lists in the
     * fixed order regression, multi-target, classification, object detection, primitive, object,
     * array, clustering, causal, and matches items to rows by their position in that
     * concatenation.
     */
    public static class InternalPredictionResponse {
        public List<PredictionResponse.RegressionResponseItem> regression = new ArrayList<>();
        public List<PredictionResponse.MultiTargetRegressionResponseItem> multiTargetRegression = new ArrayList<>();
        public List<PredictionResponse.ClassificationResponseItem> classification = new ArrayList<>();
        public List<PredictionResponse.ObjectDetectionResponseItem> objectDetection = new ArrayList<>();
        public List<PredictionResponse.TimeseriesForecastingResponseItem> timeseriesForecasting = new ArrayList<>();
        public List<PredictionResponse.CausalPredictionResponseItem> causalPrediction = new ArrayList<>();
        public List<PredictionResponse.ArbitraryPrimitiveResponseItem> arbitraryPrimitive = new ArrayList<>();
        public List<PredictionResponse.ArbitraryObjectResponseItem> arbitraryObject = new ArrayList<>();
        public List<PredictionResponse.ArbitraryArrayResponseItem> arbitraryArray = new ArrayList<>();
        public List<PredictionResponse.ClusteringResponseItem> clustering = new ArrayList<>();
        /**
         * execTimeUS is always copied to timing.predictionPredict. explanationsTimeUS is boxed so
         * it can stay null, and it is copied only on the non-forecasting path.
         */
        public long execTimeUS;
        public Long explanationsTimeUS;
    }

    /**
     * serialized counts the cells written, which is the number of non-ignored rows times the
     * number of columns.
     */
    public static class PreparedRecords {
        public JsonObject obj;
        public int serialized;
        public String usedAPIKey;
        public @Nullable JsonObject httpRequestMetadata;
    }

    /**
     * Transform to network frames
     */
    protected PreparedRecords toRecords(PipelineMessage message, Map<String, SchemaColumn> schemaMap, PasswordEncryptionService passwordEncryptionService) {
        PreparedRecords out = new PreparedRecords();
        JsonObject obj = new JsonObject();
        JsonObject columns = new JsonObject();
        int serializedCells = 0;
        // The loop is column-major: for each column it walks every row. Ignored rows are skipped
        // inside each column, so all column arrays keep the same length. Example: 3 rows with row
        // 1 ignored and 2 columns give 2-entry arrays and serialized = 4, and row 1 is logged once
        // per column.
        for (MemColumn memCol : message.table.columnsList) {
            JsonArray arr = new JsonArray();
            int rowIdx = 0;
            for (MemRow row : message.table.rows) {
                // prePredictIgnoreReasons needs an entry for every table row; a shorter list makes
                // get throw.
                if (message.prePredictIgnoreReasons.get(rowIdx) != null) {
                    logger.info("Not serializing row " + rowIdx);
                    rowIdx++;
                    continue;
                }

                // With a null schemaMap no column is treated as floating point, so every non-null
                // value is sent as its raw string.
                SchemaColumn sc = schemaMap == null ? null : schemaMap.get(memCol.getName());
                String v = row.get(memCol);
                if (v == null) {
                    // The Boolean cast selects one add overload so the call is not ambiguous; the
                    // cell becomes JSON null.
                    arr.add((Boolean) null);
                } else if (StringUtils.isNotBlank(v) && sc != null && sc.getType().isFloatingPoint()) {
                    Double d = DKUDoubles.tryParse(v);
                    // When tryParse returns null, the cell is sent as JSON null instead of the
                    // original text.
                    if (d == null) {
                        arr.add((Boolean) null);
                    } else {
                        arr.add(new JsonPrimitive(d.toString()));
                    }
                } else {
                    arr.add(new JsonPrimitive(v));
                }
                // Null cells are counted as serialized too.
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
            // The stored key is passed through ensureDecryptedWithConfigKey before it leaves in
            // PreparedRecords; without an API key, usedAPIKey stays null.
            out.usedAPIKey = passwordEncryptionService.ensureDecryptedWithConfigKey(message.apiKey.key);
        }
        out.httpRequestMetadata = JSON.toJsonObject(message.httpRequestMetadata);
        return out;
    }

    /**
     * Transform back to API objects
     */
    protected PredictionResponse toResponse(PipelineMessage message, InternalPredictionResponse iret) {
        PredictionResponse ret = new PredictionResponse();
        // Forecast items are returned as they are, with no realignment to ignore reasons and no
        // explanation timing.
        if (!iret.timeseriesForecasting.isEmpty()) {
            ret.results.addAll(iret.timeseriesForecasting);
        } else {
            List<PredictionResponse.PredictionResponseItem> resultItems = new ArrayList<>();
            resultItems.addAll(iret.regression);
            resultItems.addAll(iret.multiTargetRegression);
            resultItems.addAll(iret.classification);
            resultItems.addAll(iret.objectDetection);
            resultItems.addAll(iret.arbitraryPrimitive);
            resultItems.addAll(iret.arbitraryObject);
            resultItems.addAll(iret.arbitraryArray);
            resultItems.addAll(iret.clustering);
            resultItems.addAll(iret.causalPrediction);

            // May contain No-Predicts
            int idxInResultItems = 0;
            // Example: ignore reasons [null, R, null] with resultItems [a, b] give results [a,
            // ignored(R), b]. The result count always equals the row count, which the auditing in
            // the handler depends on.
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
            ret.timing.predictionExplain = iret.explanationsTimeUS;
        }
        ret.timing.predictionPredict = iret.execTimeUS;
        return ret;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
