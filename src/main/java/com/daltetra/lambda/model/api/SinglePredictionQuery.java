/*
 * One row's features and context, with the same per-query options as a multiple query.
 */
package com.daltetra.lambda.model.api;

public class SinglePredictionQuery extends MultiplePredictionQuery.Item {
    public ExplanationsQuery explanations;
    public MultiplePredictionQuery.PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
}
