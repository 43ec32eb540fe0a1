/*
 * Endpoint config for a Python function endpoint, naming the function to call.
 */
package com.daltetra.lambda.model.serverconfig;

public class PyFunctionEndpointConfig extends LambdaEndpointConfig {
    public String functionName;
}
