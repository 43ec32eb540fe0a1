package com.daltetra.lambda.model.api;

/**
 * Individual explanations asked by a query; unset fields take the endpoint's settings.
 */
public class ExplanationsQuery {
    public Boolean enabled;
    public String method;
    public Integer nExplanations;
    public Integer nMonteCarloSteps;
}
