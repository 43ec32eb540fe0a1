/*
 * Sets up a Python prediction step that runs user code. It builds a start request that names the
 * code file, model type and resource folders. It passes that request to PythonPredictionStep
 * together with the Python module that hosts user code and the extra code paths.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predict.PythonPredictionStep;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;

import java.io.File;
import java.util.List;

/**
 * User code prediction: the kernel loads the endpoint's code.py (contract in the
 * daltetra.apinode.predict.customserver module) and scores each batch with it.
 */
public class CustomPythonPredictionStep extends PythonPredictionStep {
    public CustomPythonPredictionStep(CustomPythonPredictionEndpointConfig config, ServiceGenContext ctx,
                                      CustomRPredictionEndpointConfig.CustomModelType modelType, File codePy,
                                      List<String> resourceFolders, List<String> codePaths) {
        // startRequest is static because Java forbids calling instance methods before super()
        // returns.
        super(ctx, config.id, "daltetra.apinode.predict.customserver", startRequest(modelType, codePy, resourceFolders), codePaths);
    }

    private static StartRequest startRequest(CustomRPredictionEndpointConfig.CustomModelType modelType, File codePy,
                                             List<String> resourceFolders) {
        StartRequest req = new StartRequest();
        // An absolute path lets the kernel find code.py whatever its working directory is.
        req.codeFilePath = codePy.getAbsolutePath();
        // String.valueOf turns a null model type into the string "null" instead of throwing.
        req.modelType = String.valueOf(modelType);
        req.resourceFolderPaths = resourceFolders;
        return req;
    }
}
