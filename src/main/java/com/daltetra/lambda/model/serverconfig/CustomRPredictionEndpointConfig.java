/*
 * Settings of a custom R prediction endpoint: the managed folders it reads, the user function it
 * calls, whether arguments go as a list, and the model type.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

public class CustomRPredictionEndpointConfig extends PredictionEndpointConfigBase {
    public List<String> managedFolderRefs = new ArrayList<>();
    public String userFunctionName;
    public boolean passArgumentsAsList;
    public CustomModelType modelType;

    /**
     * Also used by the Python custom config, which declares no enum of its own.
     */
    public enum CustomModelType {
        CLASSIFICATION,
        REGRESSION
    }
}
