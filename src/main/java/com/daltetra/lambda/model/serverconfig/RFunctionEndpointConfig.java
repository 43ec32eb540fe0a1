/*
 * Endpoint config for an R function endpoint: the function name and whether arguments are passed
 * as a list.
 */
package com.daltetra.lambda.model.serverconfig;

public class RFunctionEndpointConfig extends LambdaEndpointConfig {
    public String functionName;
    public boolean passArgumentsAsList;
}
