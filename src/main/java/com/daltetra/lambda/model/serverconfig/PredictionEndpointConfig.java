/*
 * Standard model endpoint settings: whether to score in Java, and whether and how to output
 * individual explanations.
 */
package com.daltetra.lambda.model.serverconfig;

/** Standard (STD_*) model endpoint. */
public class PredictionEndpointConfig extends PredictionEndpointConfigBase {
    public boolean useJava;
    public boolean outputExplanations;
    public IndividualExplanationParams individualExplanationParams = new IndividualExplanationParams();

    /**
     * The Integer fields are boxed, so a value absent from the JSON stays null rather than
     * becoming 0.
     */
    public static class IndividualExplanationParams {
        public String method;
        public Integer nbExplanations;
        public Integer shapleyBackgroundSize;
    }
}
