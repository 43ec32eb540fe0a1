/*
 * Builds one poolable pipeline for a custom Python prediction endpoint. It sets up the SQL
 * enrichment mappings and gathers the optional managed folder path and the entries under the
 * endpoint's lib folder. It then creates and initializes a prediction step that runs the
 * endpoint's code.py. destroy stops that step before the base cleanup.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CustomPythonPredictionPipeline extends PoolablePipelineWithEnrich {

    public CustomPythonPredictionStep predict;

    public CustomPythonPredictionPipeline(CustomPythonPredictionEndpointConfig config,
                                          ServiceGenContext ctx) throws Exception {
        initEnrichMappings(config.enrichMapping, ctx);

        List<String> resourceFoldersPaths = new ArrayList<>();
        // A blank or missing folder reference adds no resource path, so the list may be empty.
        if (StringUtils.isNotBlank(config.managedFolderRef)) {
            resourceFoldersPaths.add(ctx.getManagedFolderFolder(config.managedFolderRef).getAbsolutePath());
        }

        File codePathsFolder = ctx.getFileInEndpointFolder(config.id, "lib");
        List<String> codePaths = new ArrayList<>();
        // When there is no lib folder, code paths stay empty. Each file or subfolder directly
        // inside lib is passed as it is, with no recursive search.
        if (codePathsFolder.isDirectory()) {
            for (File f : codePathsFolder.listFiles())
                codePaths.add(f.getAbsolutePath());
        }

        predict = new CustomPythonPredictionStep(
                config,
                ctx,
                config.modelType,
                ctx.getFileInEndpointFolder(config.id, "code.py"),
                resourceFoldersPaths,
                codePaths);
        predict.init();
    }


    @Override
    public void destroy() {
        predict.destroy();
        super.destroy();
    }
}
