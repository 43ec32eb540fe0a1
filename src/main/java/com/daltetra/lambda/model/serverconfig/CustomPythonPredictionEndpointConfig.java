/*
 * Settings of a custom Python prediction endpoint: the managed folder it reads and a model type
 * taken from the R config's enum.
 */
package com.daltetra.lambda.model.serverconfig;

public class CustomPythonPredictionEndpointConfig extends PredictionEndpointConfigBase {
    public String managedFolderRef;
    public CustomRPredictionEndpointConfig.CustomModelType modelType;
}
