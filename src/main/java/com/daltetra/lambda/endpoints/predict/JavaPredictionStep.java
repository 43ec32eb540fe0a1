/*
 * Scores the rows of a table with a model loaded from a folder, using one Java pipeline chosen
 * from the model's metadata type. The constructor builds the coercion and normalization settings
 * and a single Predictor that wraps the typed pipeline. process turns each row not already ignored
 * into an observation built with those settings and asks the Predictor for a response item. Rows
 * flagged before prediction skip the model and keep their reason, so the response has one item per
 * ignore-reason entry, in the same order. A failed Try from the pipeline becomes an item marked as
 * ignored by the model rather than an exception.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.LambdaAPICodes;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PredictionStep;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.builders.ObservationBuilder;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.ClassificationPipeline;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.util.RawObservation;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class JavaPredictionStep implements PredictionStep {
    private final Predictor predictor;
    private final Coercion coercion;
    private final Normalization normalization;

    public JavaPredictionStep(File modelFolder) throws IOException {
        // The same URL is passed to every builder below.
        URL modelURL = modelFolder.toURI().toURL();

        Build.DssPipelineMeta meta = Build.pipelineMeta(modelURL);

        this.coercion = Build.coercion(modelURL);
        // Normalization is built with the metadata, while coercion reads only the folder.
        this.normalization = Build.normalization(modelURL, meta);

        // The Predictor is chosen once per step. For example, a BINARY_PROBABILISTIC model gets a
        // predictor that also reports probabilities and a percentile, and any other unlisted type
        // fails construction.
        switch (meta.type) {
            case REGRESSION:
                this.predictor = new RegressionPredictor(Build.regressionPipeline(modelURL, meta));
                break;
            case CLASSIFICATION_ONLY:
                this.predictor = new ClassificationPredictor(Build.nonProbabilisticClassificationPipeline(modelURL, meta));
                break;
            case BINARY_PROBABILISTIC:
                this.predictor = new BinaryProbabilisticPredictor(Build.binaryProbabilisticPipeline(modelURL, meta));
                break;
            case MULTICLASS_PROBABILISTIC:
                this.predictor = new MulticlassProbabilisticPredictor(Build.multiclassProbabilisticPipeline(modelURL, meta));
                break;
            default:
                throw new IllegalArgumentException("Unknown model type : " + meta.type);
        }
    }

    @Override
    public PredictionResponse process(PipelineMessage message) throws Exception {
        // Explanations are refused with a coded error before any scoring, but only when enabled is
        // exactly TRUE; null explanations or a null flag proceed.
        if (message.explanations != null && Boolean.TRUE.equals(message.explanations.enabled)) {
            throw new CodedException(LambdaAPICodes.ERR_APINODE_ENDPOINT_NOT_COMPATIBLE, "Cannot output individual explanations using Java scoring");
        }

        MemTable table = message.table;

        // Sized to the table rows; one item is appended per ignore-reason entry.
        List<PredictionResponse.PredictionResponseItem> items = new ArrayList<PredictionResponse.PredictionResponseItem>(table.rows.size());

        if (logger.isTraceEnabled()) {
            logger.trace("Creating samples (" + table.nrows() + " created)");
        }

        /* Rows that already have an ignore reason are reported as ignored, the others are scored */
        Iterable<Column> columns = table.columns();
        // Iterates over the ignore-reason list and uses its index i as the row index into the
        // table, so the i-th reason belongs to the i-th row.
        for (int i = 0; i < message.prePredictIgnoreReasons.size(); ++i) {
            if (message.prePredictIgnoreReasons.get(i) != null) {
                // A base item, not a regression or classification one, because no model output is
                // attached.
                PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
                item.ignored = true;
                item.ignoreReason = message.prePredictIgnoreReasons.get(i);
                items.add(item);
            } else {
                Row r = table.rows.get(i);
                // A fresh builder per row, so no value from an earlier row carries into this
                // observation.
                ObservationBuilder.NormalizingCoercingBuilder builder = new ObservationBuilder.NormalizingCoercingBuilder(this.coercion, this.normalization);
                for (Column col : columns) {
                    // Every table column is passed by name with this row's value.
                    builder.with(col.getName(), r.get(col));
                }

                RawObservation s = builder.build();
                // The predictor picks the item subtype and decides whether the model ignored the
                // row.
                items.add(this.predictor.predict(s));
            }
        }

        PredictionResponse resp = new PredictionResponse();
        resp.results = items;
        return resp;
    }

    @Override
    public void destroy() {
        //noop
    }

    /**
     * Hides the four pipeline kinds behind one call, so process needs no type switch per row.
     */
    interface Predictor {
        PredictionResponse.PredictionResponseItem predict(RawObservation s);
    }

    class RegressionPredictor implements Predictor {
        private final RegressionPipeline pipe;

        RegressionPredictor(RegressionPipeline r) {
            this.pipe = r;
        }

        @Override
        public PredictionResponse.PredictionResponseItem predict(RawObservation s) {
            // A failed Try yields an ignored item instead of an error, so one bad row does not
            // fail the whole request.
            Try<Double> predict = this.pipe.predict(s);

            PredictionResponse.RegressionResponseItem item = new PredictionResponse.RegressionResponseItem();
            if (predict.isSuccess()) {
                // Only this predictor sets ignored to false explicitly; the classification
                // predictors leave the item's default.
                item.ignored = false;
                item.prediction = predict.get();
            } else {
                item.ignored = true;
                item.ignoreReason = PredictionResponse.IgnoreReason.IGNORED_BY_MODEL;
            }

            return item;
        }
    }

    class ClassificationPredictor implements Predictor {
        private final NonProbabilisticClassificationPipeline pipe;

        ClassificationPredictor(NonProbabilisticClassificationPipeline r) {
            this.pipe = r;
        }

        @Override
        public PredictionResponse.PredictionResponseItem predict(RawObservation s) {
            Try<String> predict = this.pipe.predict(s);

            PredictionResponse.ClassificationResponseItem item = new PredictionResponse.ClassificationResponseItem();
            if (predict.isSuccess()) {
                item.prediction = predict.get();
            } else {
                item.ignored = true;
                item.ignoreReason = PredictionResponse.IgnoreReason.IGNORED_BY_MODEL;
            }

            return item;
        }
    }

    class BinaryProbabilisticPredictor implements Predictor {
        private final BinaryProbabilisticPipeline pipe;

        BinaryProbabilisticPredictor(BinaryProbabilisticPipeline r) {
            this.pipe = r;
        }

        @Override
        public PredictionResponse.PredictionResponseItem predict(RawObservation s) {
            Try<ClassificationPipeline.Result> result = this.pipe.getPredictionResults(s);

            PredictionResponse.ClassificationResponseItem item = new PredictionResponse.ClassificationResponseItem();
            if (result.isSuccess()) {
                item.prediction = result.get().getPrediction();
                // Probabilities are remapped by the pipeline from the raw result before they go
                // into the response.
                item.probas = this.pipe.remapProbabilities(result.get());
                // The percentile is optional: if its Try fails, the item still carries the
                // prediction and probabilities, and probaPercentile stays unset.
                Try<Short> percentile = this.pipe.getProbaPercentile(result.get());
                if (percentile.isSuccess()) {
                    item.probaPercentile = percentile.get();
                }
            } else {
                item.ignored = true;
                item.ignoreReason = PredictionResponse.IgnoreReason.IGNORED_BY_MODEL;
            }

            return item;
        }
    }

    class MulticlassProbabilisticPredictor implements Predictor {
        private final MulticlassProbabilisticPipeline pipe;

        MulticlassProbabilisticPredictor(MulticlassProbabilisticPipeline r) {
            this.pipe = r;
        }

        @Override
        public PredictionResponse.PredictionResponseItem predict(RawObservation s) {
            Try<ClassificationPipeline.Result> result = this.pipe.getPredictionResults(s);

            PredictionResponse.ClassificationResponseItem item = new PredictionResponse.ClassificationResponseItem();
            // Same as the binary case, but with no probability percentile.
            if (result.isSuccess()) {
                item.prediction = result.get().getPrediction();
                item.probas = this.pipe.remapProbabilities(result.get());
            } else {
                item.ignored = true;
                item.ignoreReason = PredictionResponse.IgnoreReason.IGNORED_BY_MODEL;
            }

            return item;
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.lambda.prediction.step");
}
